package com.fr.privilege.ui;

/**
 * 登录页面.
 */
public abstract class LoginUI {
}
