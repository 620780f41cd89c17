// Stand-in for the QuickBlox SDK's user (not served here): a chat account, id plus credentials.
package com.quickblox.users.model;

public class QBUser {

    private Integer id;
    private String login;
    private String password;

    public QBUser(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
