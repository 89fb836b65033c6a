/*
 * Holds the output actions of one schedule as a list, and also keeps a typed reference to each of
 * the four known action kinds. The table mapper persists those references as id columns. Add
 * actions through addFileAction so the list and the typed fields stay in step.
 */
package com.fr.schedule.output;

import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.IdFieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.sql.Types;
import java.util.ArrayList;

/**
 * 包含action的列表
 */
public class FileActionList extends ArrayList {

	private long id = -1;
	
	//表名
	public final static String TABLE_NAME = "fr_schedule_actionlist";
	
	private EmailNotification emailNotification = null;
	private FTPTransmission ftpTransmission = null;
	private PrintRWorkbookAction printRWorkbookAction = null;
    private ClassOutputFileAction classOutputFileAction = null;

	/**
	 * Only the id and the four typed references are mapped. List elements that are not among those
	 * references are not stored through this mapper.
	 */
	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
		new FieldMapper("id", Types.INTEGER, "id"),
		new IdFieldMapper(EmailNotification.class, "emailNotification", Types.BIGINT, "emailId"),
		new IdFieldMapper(FTPTransmission.class, "ftpTransmission", Types.BIGINT, "ftpId"),
		new IdFieldMapper(PrintRWorkbookAction.class, "printRWorkbookAction", Types.BIGINT, "printId"),
        new IdFieldMapper(ClassOutputFileAction.class, "classOutputFileAction", Types.BIGINT, "classId")
	});

	public long getId(){
		return id;
	}

	public void setId(long id){
		this.id = id;
	}

	public EmailNotification getEmailNotification() {
		return emailNotification;
	}
	
	/**
	 * Setters change only the typed field, not the list contents.
	 */
	public void setEmailNotification(EmailNotification email) {
		this.emailNotification = email;
	}

	public FTPTransmission getFtpTransmission() {
		return ftpTransmission;
	}

	public void setFtpTransmission(FTPTransmission ftptrans) {
		this.ftpTransmission = ftptrans;
	}

	public PrintRWorkbookAction getPrintRWorkbookAction() {
		return printRWorkbookAction;
	}

	public void setPrintRWorkbookAction(PrintRWorkbookAction prwbaction) {
		this.printRWorkbookAction = prwbaction;
	}

    public ClassOutputFileAction getClassOutputFileAction() {
        return classOutputFileAction;
    }
    
    public void setClassOutputFileAction(ClassOutputFileAction coutfAction) {
        this.classOutputFileAction = coutfAction;
    }

    /**
     * 添加输出对象
     * @param fileAction
     */
	public boolean addFileAction(Object fileAction){
		// The object is always appended. When several of one kind are added, the field keeps the
		// last while all stay in the list; objects of other types are listed but not tracked.
		boolean re = super.add(fileAction);
		if(fileAction instanceof EmailNotification){
			this.emailNotification = (EmailNotification)fileAction;
		} else if(fileAction instanceof FTPTransmission){
			this.ftpTransmission = (FTPTransmission)fileAction;
		} else if(fileAction instanceof PrintRWorkbookAction){
			this.printRWorkbookAction = (PrintRWorkbookAction)fileAction;
		} else if(fileAction instanceof ClassOutputFileAction){
            this.classOutputFileAction = (ClassOutputFileAction)fileAction;
        }
		return re;
	}
	
}
