/*
 * Describes one email delivery of generated report files: recipient lists, subject and body,
 * stored through its table mapper and convertible to and from JSON and XML attributes. When run,
 * it picks the report outputs to attach and hands them, with the message fields, to the mail
 * manager held in the global configuration. Sending is skipped when no To address is set, and send
 * failures are printed rather than passed to the caller.
 */
package com.fr.schedule.output;

import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.report.web.EmailManager;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;

import javax.mail.MessagingException;

public class EmailNotification extends AbstractOutputFileAction{

	public static final String XML_TAG = "EmailNotification";
	
	//表名
	public final static String TABLE_NAME="fr_schedule_email";
	
	private long id = -1;
	private String toAddress = null;
	private String ccAddress = null;
	private String bccAddress = null;
	private String subject;
	private String bodyContent;

	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
		new FieldMapper("id",Types.INTEGER,"id"),
        new FieldMapper("toAddress", Types.VARCHAR,"toAddress"),
        new FieldMapper("ccAddress", Types.VARCHAR,"ccAddress"),
        new FieldMapper("bccAddress", Types.VARCHAR,"bccAddress"),
        new FieldMapper("subject", Types.VARCHAR,"subject"),
        new FieldMapper("bodyContent", Types.VARCHAR,"bodyContent")
	});

	public EmailNotification(){
	}
	
	public EmailNotification(String toAddress, String ccAddress, String bccAddress, String subject, String bodyContent){
		this.toAddress = toAddress;
		this.ccAddress = ccAddress;
		this.bccAddress = bccAddress;
		this.subject = subject;
		this.bodyContent = bodyContent;
	}
	
	public JSONObject createJSONConfig() throws JSONException{
		JSONObject jo = new JSONObject();
		jo.put("id", this.getId());
		jo.put("toAddress", this.getToAddress());
		jo.put("ccAddress", this.getCcAddress());
		jo.put("bccAddress", this.getBccAddress());
		jo.put("subject", this.getSubject());
		jo.put("bodyContent", this.getBodyContent());
		return jo;
	}
	
	public static EmailNotification analyzeJSON(JSONObject jo){
		try {
			EmailNotification email = null;
			if(jo.has("id")){
				// Loading by id reuses the stored record, but every message field is then replaced
				// from the JSON. Any of the five keys the reader cannot supply raises
				// JSONException, and the method returns null.
				email = (EmailNotification)ScheduleContext.getJdbcDaoManager().load(EmailNotification.class, jo.getLong("id"));
			} else {
				email = new EmailNotification();
			}
			String toAddress = jo.getString("toAddress");
			String ccAddress = jo.getString("ccAddress");
			String bccAddress = jo.getString("bccAddress");
			String subject = jo.getString("subject");
			String bodyContent = jo.getString("bodyContent");
			
			email.setToAddress(toAddress);
			email.setCcAddress(ccAddress);
			email.setBccAddress(bccAddress);
			email.setSubject(subject);
			email.setBodyContent(bodyContent);
			
			return email;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		   
	}

  /**
   * 发送邮件
   * @param files
   * @throws com.fr.schedule.output.EmailException
   */
	public void sendEmail(File[] files) throws EmailException{
		// Without a non-blank To address nothing is sent, even if CC or BCC are set.
		if(!StringUtils.isNotBlank(getToAddress())){
			return;
		}
		try {
			EmailManager emailManager = getEmailManager();
			if(emailManager != null){
				// The body goes through its getter, so a null body is sent as an empty string; the
				// addresses and subject are passed as stored.
				emailManager.send(getToAddress(), getCcAddress(), getBccAddress(), getSubject(), getBodyContent(), files);				
			} else {
				throw new EmailException("Email Manager is not Configed!");
			}
		} catch (MessagingException e) {
			// Mail transport errors are wrapped so callers handle a single exception type.
			throw new EmailException(e);
		}
		
	}

  /**
   * 得到处理的文件
   * @param files
   */
	public File[] getFilesToDealWith(File[] files){
		// Collects attachments in a fixed order: CPR, PDF, Word, Excel. Each inherited lookup
		// result is kept only if it is not null. For example, if only the PDF and Excel lookups
		// return a file, the result is [pdf, excel]; if none do, it is an empty array.
		ArrayList<File> list = new ArrayList<File>();
		if(getCprFromOutputFile(files) != null){
			list.add(getCprFromOutputFile(files));
		}
		if(getPdfFromOutputFile(files) != null){
			list.add(getPdfFromOutputFile(files));
		}
		if(getWordFromOutputFile(files) != null){
			list.add(getWordFromOutputFile(files));
		}
		if(getExcelFromOutputFile(files) != null){
			list.add(getExcelFromOutputFile(files));
		}
		return list.toArray(new File[list.size()]);
	}

  /**
   * 发送邮件
   * @param files
   */
	public void doFileAction(File[] files){
		try {
			sendEmail(files);
		} catch (EmailException e) {
			// Errors are only printed, so the caller carries on as if the email had gone out.
			e.printStackTrace();
		}
	}
	
	public static EmailManager getEmailManager(){
		// Creates and registers a default manager on first use so later calls share it; the value
		// returned is therefore never null.
		EmailManager em = FRContext.getConfigManager().getEmailManager();
		if(em == null){
			em = new EmailManager();
			FRContext.getConfigManager().setEmailManager(em);
		}
		return em;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getBodyContent() {
		// A null body reads as empty here, while writeXML writes the raw field.
		return bodyContent == null ? "":bodyContent;
	}
	
	public void readXML(XMLableReader reader){
		// Only attributes present on the element are applied, so absent ones keep their current
		// values rather than being reset to null.
		if(reader.isAttr()){
			String alias = null;
			if((alias = reader.getAttrAsString("toAddress", null)) != null){
				setToAddress(alias);
			}
			if((alias = reader.getAttrAsString("ccAddress", null)) != null){
				setCcAddress(alias);
			}
			if((alias = reader.getAttrAsString("bccAddress", null)) != null){
				setBccAddress(alias);
			}
			if((alias = reader.getAttrAsString("subject", null)) != null){
				setSubject(alias);
			}
			if((alias = reader.getAttrAsString("bodyContent", null)) != null){
				setBodyContent(alias);
			}
		}
	}
	
	public void writeXML(XMLPrintWriter writer){
		writer.startTAG(XML_TAG).attr("toAddress", toAddress).attr("ccAddress", ccAddress)
									.attr("bccAddress", bccAddress).attr("subject", subject)
									.attr("bodyContent", bodyContent).end();
	}

    public boolean equals(Object object) {
        if(!(object instanceof EmailNotification)){
            return false;
        }
        EmailNotification emNot = (EmailNotification)object;
        // Equality looks only at the three address lists; id, subject and body are ignored. Two
        // notifications to the same recipients with different text compare equal.
        return (ComparatorUtils.equals(emNot.getBccAddress(), this.getBccAddress())
          && ComparatorUtils.equals(emNot.getCcAddress(), this.getCcAddress())
          && ComparatorUtils.equals(emNot.getToAddress(), this.getToAddress()));
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
