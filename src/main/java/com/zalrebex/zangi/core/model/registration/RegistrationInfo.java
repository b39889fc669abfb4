package com.zalrebex.zangi.core.model.registration;

import java.io.Serializable;

/**
 * What registration stores about the signed-in account: user id, email, password (or access
 * token) and whether that password was generated (1) or chosen (0). getStatus() is 0 when a
 * password must be entered to sign in, i.e. the user chose it.
 */
public class RegistrationInfo implements Serializable {

    private String userId;
    private String email;
    private String password;
    private int generatedPassword;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getGeneratedPassword() {
        return generatedPassword;
    }

    public void setGeneratedPassword(int generatedPassword) {
        this.generatedPassword = generatedPassword;
    }

    /** 0 when the user chose a password (so it is required), 1 when it was generated. */
    public int getStatus() {
        return generatedPassword;
    }

    /** Same as getStatus. */
    public int getPasswordStatus() {
        return generatedPassword;
    }
}
