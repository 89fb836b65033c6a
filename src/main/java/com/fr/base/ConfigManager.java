/*
 * Holds the server settings and maps each one to a key in config.properties. readProperties and
 * writeProperties handle the charset, then hand the rest to readServerProperties and
 * writeServerProperties, so all settings share one file. On reading, a missing key keeps the
 * current field value as its default. The printer list and email settings are replaced only when
 * their keys are present.
 */
package com.fr.base;

import com.fr.report.ReportWebAttr;
import com.fr.report.web.EmailManager;

import java.util.Properties;
import java.util.logging.Level;

/**
 * 服务器的配置.
 */
public class ConfigManager implements EnvResource {

	/**
	 * Kept when the file has no serverCharset key.
	 */
	private String serverCharset = "UTF-8";

	public String fileName() {
		return "config.properties";
	}

	public String getServerCharset() {
		return serverCharset;
	}

	public void setServerCharset(String serverCharset) {
		this.serverCharset = serverCharset;
	}

	public void readProperties(Properties properties) {
		serverCharset = properties.getProperty("serverCharset", serverCharset);
		readServerProperties(properties);
	}

	public void writeProperties(Properties properties) {
		properties.setProperty("serverCharset", serverCharset);
		writeServerProperties(properties);
	}

	/**
	 * Replaced with a fresh instance on reading when email.mailHost is present; writing skips the
	 * email keys when this is null.
	 */
	private EmailManager emailManager = new EmailManager();
	private String servletMapping = "ReportServer";
	private boolean supportGzip = false;
	private boolean licUseLock = false;
	private boolean popupFlashPrintSetting = true;
	private boolean popupPdfPrintSetting = true;
	private boolean popupAppletPrintSetting = true;
	/**
	 * Stored by level name and read back through Level.parse, which throws on a name or number it
	 * does not accept.
	 */
	private Level serverLogLevel = Level.INFO;
	/**
	 * Never reassigned; only its printer is read and written by this class.
	 */
	private ReportWebAttr reportWebAttr = new ReportWebAttr();

	public EmailManager getEmailManager() {
		return emailManager;
	}

	public void setEmailManager(EmailManager emailManager) {
		this.emailManager = emailManager;
	}

	public String getServletMapping() {
		return servletMapping;
	}

	public void setServletMapping(String servletMapping) {
		this.servletMapping = servletMapping;
	}

	public boolean isSupportGzip() {
		return supportGzip;
	}

	public void setSupportGzip(boolean supportGzip) {
		this.supportGzip = supportGzip;
	}

	/**
	 * 只保存并读回这一项, 不据此放行任何检查.
	 */
	public boolean isLicUseLock() {
		return licUseLock;
	}

	public void setLicUseLock(boolean licUseLock) {
		this.licUseLock = licUseLock;
	}

	public boolean isPopupFlashPrintSetting() {
		return popupFlashPrintSetting;
	}

	public void setPopupFlashPrintSetting(boolean popupFlashPrintSetting) {
		this.popupFlashPrintSetting = popupFlashPrintSetting;
	}

	public boolean isPopupPdfPrintSetting() {
		return popupPdfPrintSetting;
	}

	public void setPopupPdfPrintSetting(boolean popupPdfPrintSetting) {
		this.popupPdfPrintSetting = popupPdfPrintSetting;
	}

	public boolean isPopupAppletPrintSetting() {
		return popupAppletPrintSetting;
	}

	public void setPopupAppletPrintSetting(boolean popupAppletPrintSetting) {
		this.popupAppletPrintSetting = popupAppletPrintSetting;
	}

	public Level getServerLogLevel() {
		return serverLogLevel;
	}

	public void setServerLogLevel(Level serverLogLevel) {
		this.serverLogLevel = serverLogLevel;
	}

	public ReportWebAttr getReportWebAttr() {
		return reportWebAttr;
	}

	/**
	 * Order matters: index i matches v[i] in both the reader and the writer, so the mail host is 0
	 * and the contacts address column is 6.
	 */
	private static final String[] EMAIL_KEYS = {"email.mailHost", "email.user", "email.password", "email.fromEmailAddress",
			"email.contactsTableDataName", "email.contactsNameCol", "email.contactsAddressCol"};

	private void readServerProperties(Properties p) {
		servletMapping = p.getProperty("servletMapping", servletMapping);
		// Each boolean falls back to its current value when the key is missing; any present value
		// other than "true" (case ignored) reads as false.
		supportGzip = Boolean.valueOf(p.getProperty("supportGzip", String.valueOf(supportGzip))).booleanValue();
		licUseLock = Boolean.valueOf(p.getProperty("licUseLock", String.valueOf(licUseLock))).booleanValue();
		popupFlashPrintSetting = Boolean.valueOf(p.getProperty("popupFlashPrintSetting", String.valueOf(popupFlashPrintSetting))).booleanValue();
		popupPdfPrintSetting = Boolean.valueOf(p.getProperty("popupPdfPrintSetting", String.valueOf(popupPdfPrintSetting))).booleanValue();
		popupAppletPrintSetting = Boolean.valueOf(p.getProperty("popupAppletPrintSetting", String.valueOf(popupAppletPrintSetting))).booleanValue();
		serverLogLevel = Level.parse(p.getProperty("serverLogLevel", serverLogLevel.getName()));
		if (p.getProperty("printers") != null) {
			com.fr.report.web.Printer printer = new com.fr.report.web.Printer();
			// An empty value means no printers; splitting it would give one empty name instead.
			// Otherwise the list is split on commas, e.g. "a,b" gives two printers.
			printer.setPrinters(p.getProperty("printers").length() == 0 ? new String[0] : p.getProperty("printers").split(","));
			reportWebAttr.setPrinter(printer);
		}
		// Only the first key decides whether email settings are read; any of the other keys that
		// are missing come back as null.
		if (p.getProperty(EMAIL_KEYS[0]) != null) {
			String[] v = new String[EMAIL_KEYS.length];
			for (int i = 0; i < v.length; i++) {
				v[i] = p.getProperty(EMAIL_KEYS[i]);
			}
			// A fresh manager is built so that no value from the previous one survives.
			emailManager = new EmailManager();
			emailManager.setMailHost(v[0]);
			emailManager.setUser(v[1]);
			emailManager.setPassword(v[2]);
			emailManager.setFromEmailAddress(v[3]);
			emailManager.setContactsTableDataName(v[4]);
			emailManager.setContactsNameCol(v[5]);
			emailManager.setContactsAddressCol(v[6]);
		}
	}

	private void writeServerProperties(Properties p) {
		p.setProperty("servletMapping", String.valueOf(servletMapping));
		p.setProperty("supportGzip", String.valueOf(supportGzip));
		p.setProperty("licUseLock", String.valueOf(licUseLock));
		p.setProperty("popupFlashPrintSetting", String.valueOf(popupFlashPrintSetting));
		p.setProperty("popupPdfPrintSetting", String.valueOf(popupPdfPrintSetting));
		p.setProperty("popupAppletPrintSetting", String.valueOf(popupAppletPrintSetting));
		p.setProperty("serverLogLevel", serverLogLevel.getName());
		if (reportWebAttr.getPrinter() != null) {
			// Joined with commas to match the split on reading; an empty list becomes an empty
			// string, which reads back as no printers.
			p.setProperty("printers", String.join(",", reportWebAttr.getPrinter().getPrinters()));
		}
		if (emailManager != null) {
			String[] v = {emailManager.getMailHost(), emailManager.getUser(), emailManager.getPassword(), emailManager.getFromEmailAddress(),
					emailManager.getContactsTableDataName(), emailManager.getContactsNameCol(), emailManager.getContactsAddressCol()};
			for (int i = 0; i < v.length; i++) {
				// Null fields are written as empty strings because Properties rejects null values;
				// they read back as empty strings, not null.
				p.setProperty(EMAIL_KEYS[i], v[i] == null ? "" : v[i]);
			}
		}
	}

}
