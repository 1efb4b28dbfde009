/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * One account the stand-in is started with: sign-in name, e-mail, password and role rights
 * (user_right 0 receive only, 1 send only, 2 both), and the company whose logo it serves.
 */
package coldchain.server;

public final class Account {
    private final String username;
    private final String email;
    private final String password;
    private final int userRight;
    private final String company;
    int userId;
    int companyId;

    public Account(String username, String email, String password, int userRight, String company) {
        this.username = username;
        this.email = email;
        this.password = password;
        this.userRight = userRight;
        this.company = company;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public int getUserRight() {
        return userRight;
    }

    public String getCompany() {
        return company;
    }

    public int getUserId() {
        return userId;
    }

    public int getCompanyId() {
        return companyId;
    }
}
