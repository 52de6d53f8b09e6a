/*
 * Stand-in data for the machine's user accounts: the one user list that the function-app and
 * Web API stand-ins check credentials against.
 */
package standin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MachineUsers {
    private static final Map<String, String> PASSWORDS = new HashMap<>();
    private static final Map<String, List<String>> ROLES = new HashMap<>();

    static {
        add("admin", "password", "machine_administrator", "user_administrator");
        add("user", "userpass", "general_user");
        add("service", "pass:word", "machine_administrator");
    }

    private MachineUsers() {
    }

    private static void add(String user, String password, String... roles) {
        PASSWORDS.put(user, password);
        ROLES.put(user, Arrays.asList(roles));
    }

    static boolean check(String user, String password) {
        return password != null && password.equals(PASSWORDS.get(user));
    }

    static List<String> roles(String user) {
        return ROLES.getOrDefault(user, Collections.emptyList());
    }
}
