/*
 * Holds one user's account details, server login data and app preferences as plain mutable fields,
 * each read and written through its own getter and setter with no checks. toString builds a
 * one-line text summary of most fields but leaves out psw, user_cookie and language.
 */
package com.galnenor.iot.lilly.data_module;

/**
 * No constructor is declared, so a new instance starts with null strings, zero ints and false
 * until the setters fill it.
 */
public class ModuleUser {

    /**
     * message about user profile
     */
    private int user_id;
    private String username;
    private String email;
    /**
     * Kept exactly as given; nothing here hashes or masks it, and toString never prints it.
     */
    private String psw;
    /**
     * user_role and user_right are stored as plain ints; this class gives no meaning to their
     * values and checks no range.
     */
    private int user_role;
    private int user_right;
    private String company;
    private int company_id;

    /**
     * Tab positions are stored as given, with no range check against any tab count.
     */
    private int scan_tab_position;
    private int send_tab_position;
    private int language;
    private boolean is_show;
    private String url;  //  用户登录使用的服务器地址
    private String user_cookie;  // 用户登录服务器密钥
    private int temperature_unit;

    // getter
    public String getCompany() {
        return company;
    }

    public int getCompany_id() {
        return company_id;
    }

    public String getEmail() {
        return email;
    }

    public int getLanguage() {
        return language;
    }

    public String getPsw() {
        return psw;
    }

    public int getScan_tab_position() {
        return scan_tab_position;
    }

    public int getSend_tab_position() {
        return send_tab_position;
    }

    public int getTemperature_unit() {
        return temperature_unit;
    }

    public String getUrl() {
        return url;
    }

    public String getUser_cookie() {
        return user_cookie;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getUser_right() {
        return user_right;
    }

    public int getUser_role() {
        return user_role;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The is-prefix for booleans is applied to the field name is_show, which gives the doubled
     * prefix in the getter name.
     */
    public boolean isIs_show() {
        return is_show;
    }

    // setter
    public void setCompany(String company) {
        this.company = company;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIs_show(boolean is_show) {
        this.is_show = is_show;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }

    public void setScan_tab_position(int scan_tab_position) {
        this.scan_tab_position = scan_tab_position;
    }

    public void setSend_tab_position(int send_tab_position) {
        this.send_tab_position = send_tab_position;
    }

    public void setTemperature_unit(int temperature_unit) {
        this.temperature_unit = temperature_unit;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser_cookie(String user_cookie) {
        this.user_cookie = user_cookie;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setUser_right(int user_right) {
        this.user_right = user_right;
    }

    public void setUser_role(int user_role) {
        this.user_role = user_role;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // company_id is an int but is printed inside single quotes like the string fields, for
        // example company_id='7'.
        return "ModuleUser{" +
                "user_id=" + user_id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", user_role=" + user_role +
                ", user_right=" + user_right +
                ", scan_tab_position=" + scan_tab_position +
                ", send_tab_position=" + send_tab_position +
                ", is_show=" + is_show +
                ", company_id='" + company_id + '\'' +
                ", company='" + company + '\'' +
                ", url='" + url + '\'' +
                ", temperature_unit=" + temperature_unit +
                '}';
    }
}
