/*
 * Uploads generated report files to an FTP server whose address, port, target folder and
 * credentials are stored through its table mapper and JSON form. File selection mirrors the email
 * action. Running it opens one connection, logs in, switches folder and streams each file in
 * binary mode before disconnecting. I/O failures are logged rather than thrown, so a failed upload
 * does not stop the caller.
 */
package com.fr.schedule.output;

import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPTransmission extends AbstractOutputFileAction{
	//表名
	public final static String TABLE_NAME="fr_schedule_ftp";

	private long id = -1;
	private String serverAddress = null;
	private int port = -1;
	private String savePath = null;
	private String username = null;
	private String password = null;
	
	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
			new FieldMapper("id",Types.INTEGER,"id"),
	        new FieldMapper("serverAddress", Types.VARCHAR,"serverAddress"),
			new FieldMapper("port", Types.INTEGER,"port"),
	        new FieldMapper("savePath", Types.VARCHAR,"savePath"),
			new FieldMapper("username", Types.VARCHAR,"username"),
			new FieldMapper("password", Types.VARCHAR,"password")			
	});
	
	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

    public long getId() {
        return this.id;
    }

    public void setId(long id){
        this.id = id;
    }

  /**
   * 得到当前文件类型,加入选中的队列
   * @param files
   */
    public File[] getFilesToDealWith(File[] files){
		// Same fixed order as for email: CPR, PDF, Word, Excel. Each is added only if its
		// inherited lookup returns a file, giving between zero and four entries.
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

	public void doFTP(File[] files) throws Exception{
		FTPClient ftp = new FTPClient();
		OutputStream toutstr = null;
		FileInputStream	fin = null;
		try{
			ftp.connect(getServerAddress(), getPort());
			// Passive mode is set before login, so the client opens each data connection to the
			// server.
			ftp.enterLocalPassiveMode();
			// A rejected login aborts the run, and the server's reply text goes into the logged
			// message.
			if(!ftp.login(getUsername(), getPassword())){
				throw new IOException("FTP login failed: " + ftp.getReplyString());
			}
			// A blank save path leaves the login's default directory in place.
			if(StringUtils.isNotBlank(getSavePath())){
				ftp.changeWorkingDirectory(getSavePath());
			}
			// Binary mode keeps report bytes unchanged in transit.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
	        for(int i = 0; i < files.length; i++){
	        	// A null or missing file ends the loop: files after it are not sent, and earlier
	        	// ones stay uploaded.
	        	if(files[i] == null || !files[i].exists()){
	        		throw new IOException("File does not exit!");
	        	}
	        	// Each file is stored under its bare name in the current remote directory.
	        	toutstr = ftp.storeFileStream(files[i].getName());
	        	fin = new FileInputStream(files[i]);
	        	byte[] bytebuf=new byte[1024];
	        	int readb = -1;
	        	while((readb = fin.read(bytebuf)) != -1){
	        		toutstr.write(bytebuf, 0, readb);
	        	}
	        	// finish this file's transfer before starting the next one
	        	fin.close();
	        	fin = null;
	        	toutstr.close();
	        	toutstr = null;
	        	// Called after closing the store stream to read the server's transfer-complete
	        	// reply before the next command. Skipping it would leave that reply unread on the
	        	// control connection.
	        	ftp.completePendingCommand();
	        }
        }catch(IOException e){
            FRContext.getLogger().error(e.getMessage(),e);
        } finally {
            // Streams still open here belong to a file interrupted mid-transfer. A close failure
            // here escapes as an exception to doFileAction.
            if(fin != null){
                fin.close();
            }
            if(toutstr != null){
        		toutstr.close();
        	}
            if(ftp.isConnected()){
                ftp.disconnect();
            }
        }
	}
	public void doFileAction(File[] files){
		try {
			doFTP(files);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(),e);
		}
	}
	
	public JSONObject createJSONConfig() throws JSONException{
		JSONObject jo = new JSONObject();
		jo.put("id", this.getId());
		jo.put("serverAddress", this.getServerAddress());
		jo.put("port", this.getPort());
		jo.put("savePath", this.getSavePath());
		jo.put("username", this.getUsername());
		jo.put("password", this.getPassword());
		return jo;
	}
	
	public static FTPTransmission analyzeJSON(JSONObject jo){
		try {
            FTPTransmission ftp = null;
            if(jo.has("id")){
                ftp = (FTPTransmission)ScheduleContext.getJdbcDaoManager().load(FTPTransmission.class, jo.getLong("id"));
            } else {
                ftp = new FTPTransmission();
            }            
			String serverAddress = jo.getString("serverAddress");
			// The port must be numeric in the JSON; a missing or non-numeric value makes the
			// method log and return null.
			int port = jo.getInt("port");
			String savePath = jo.getString("savePath");
			String username = jo.getString("username");
			String password = jo.getString("password");
			ftp.setServerAddress(serverAddress);
			ftp.setPort(port);
			ftp.setSavePath(savePath);
			ftp.setUsername(username);
			ftp.setPassword(password);
			return ftp;
		} catch (JSONException e) {		
			FRContext.getLogger().error(e.getMessage(),e);
			return null;
		}
		
	}

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
