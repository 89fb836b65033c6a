/*
 * Adapts a user-named class into an output file action: the class name is stored through its table
 * mapper and JSON form. The first call to either file method instantiates that class by reflection
 * and forwards to it, and that delegate is reused for the object's lifetime.
 */
package com.fr.schedule.output;

import com.fr.base.FRContext;
import com.fr.base.core.FRCoreContext;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.io.File;
import java.sql.Types;

/**
 * 自定义的执行对象
 */
public class ClassOutputFileAction extends AbstractOutputFileAction{
    //表名
    public final static String TABLE_NAME="fr_schedule_classaction";

    private long id = -1;
    private String className = null;

    /**
     * Lazily created delegate. Once set, including to the empty fallback, it is never cleared, so
     * set the class name before the first file call; a later change has no effect.
     */
    private OutputFileAction _fileAction = null;

    public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
            new FieldMapper("id",Types.INTEGER,"id"),
            new FieldMapper("className", Types.VARCHAR,"className")
    });

    public ClassOutputFileAction(){

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className){
        this.className = className;
    }

    /**
     * 创建输出文件对象
     * @return OutputFileAction 输出文件对象
     */
    private OutputFileAction createoutputFileAction(){
        if(this._fileAction == null) {
            try {
                // The named type needs a no-argument constructor and must implement
                // OutputFileAction. A missing class, a failed construction or a wrong type all
                // land in the catch below.
                this._fileAction = (OutputFileAction)FRCoreContext.classForName(this.getClassName()).newInstance();
            } catch(Exception e) {
                FRContext.getLogger().error("ClassName: "+this.getClassName());
                FRContext.getLogger().error(e.getMessage(),e);
                // Falls back to a do-nothing action so callers never get null, and caches it so
                // the failing lookup is not retried on each call.
                this._fileAction = OutputFileAction.EMPTY_ACTION;
            }
        }
        return this._fileAction;
    }

    public File[] getFilesToDealWith(File[] files) {
        return createoutputFileAction().getFilesToDealWith(files);
    }

    public void doFileAction(File[] files) {
        createoutputFileAction().doFileAction(files);
    }

    public JSONObject createJSONConfig() throws JSONException{
        JSONObject jo = new JSONObject();
        jo.put("id", this.getId());
        jo.put("className", this.getClassName());
        return jo;
    }

    public static ClassOutputFileAction analyzeJSON(JSONObject jo){
        try {
            ClassOutputFileAction classOutputFileAction = null;
            if(jo.has("id")){
                // With an id the stored record is loaded and only its class name is overwritten;
                // without one a fresh object keeps id -1.
                classOutputFileAction = (ClassOutputFileAction)ScheduleContext.getJdbcDaoManager().load(ClassOutputFileAction.class, jo.getLong("id"));
            } else {
                classOutputFileAction = new ClassOutputFileAction();
            }
            classOutputFileAction.setClassName(jo.getString("className"));

            return classOutputFileAction;
        } catch (JSONException e) {
            e.printStackTrace();
            // A className key the reader cannot supply, or an unusable id, raises JSONException
            // and makes this return null instead of throwing.
            return null;
        }
    }

}
