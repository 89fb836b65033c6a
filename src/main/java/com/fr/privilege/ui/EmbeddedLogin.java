package com.fr.privilege.ui;

/**
 * 内置的登录页面.
 */
public class EmbeddedLogin extends LoginUI {
}
