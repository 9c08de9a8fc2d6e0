package user;

/**
 * The agent the activation-code screens send to the server with each request.
 */
public class UserInfo {
    public static String agentName = "";
}
