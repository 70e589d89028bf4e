/*
 * Groups registration form values in public string fields; nothing here validates input or
 * compares Password with ConfirmPassword.
 */
package com.dalletix.rider.model;

public class RegisterBindingModel {
    public String UserName;
    public String UserName2;
    public String Password;
    public String ConfirmPassword;
    public String Email;
    public String CellPhone;
    public String Provider;
}
