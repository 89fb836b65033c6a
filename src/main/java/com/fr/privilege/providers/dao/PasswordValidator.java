package com.fr.privilege.providers.dao;

/**
 * 比较用户输入的密码和用户表中的密码.
 */
public interface PasswordValidator {
}
