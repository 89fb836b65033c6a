/*
 * Stores one link between a printer offset setting, whose id sits in MOTHERID, and a client IP in
 * CHILDIP. Rows map to the OFFSET_IP_RELATIVE table through OBJECT_MAPPER and are read through the
 * schedule JDBC DAO. PrinterOffsetAction compares MOTHERID against its own ids.
 */
package com.fr.base.print;

import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OffsetIPRelativeAction {
    public static final String TABLE_NAME = "OFFSET_IP_RELATIVE";
    private long id = -1L;
    private long MOTHERID = -1L;
    private String CHILDIP = "CHILDIP";
    public static final ObjectMapper OBJECT_MAPPER;

    public OffsetIPRelativeAction() {
    }

    public OffsetIPRelativeAction(long id, long MotherId, String ChildIP) {
        this.id = id;
        this.MOTHERID = MotherId;
        this.CHILDIP = ChildIP;
    }

    /**
     * Loads every row whose MOTHERID equals MotherId, then keeps in memory only those whose
     * CHILDIP equals ChildIP exactly. An empty list means this setting has no link to that IP.
     */
    public List getRelativeList(long MotherId, String ChildIP) {
        List PreviousList = ScheduleContext.getJdbcDaoManager().listByFieldValue(OffsetIPRelativeAction.class, "MOTHERID", String.valueOf(MotherId));
        List MidList = new ArrayList();
        Iterator iterator = PreviousList.iterator();

        while(iterator.hasNext()) {
            OffsetIPRelativeAction rl = (OffsetIPRelativeAction)iterator.next();
            if (rl.getChildIP().equals(ChildIP)) {
                MidList.add(rl);
            }
        }

        return MidList;
    }

    public long getId() {
        return this.id;
    }

    public long getMotherId() {
        return this.MOTHERID;
    }

    public String getChildIP() {
        return this.CHILDIP;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMotherId(long id) {
        this.MOTHERID = id;
    }

    public void setChildIP(String id) {
        this.CHILDIP = id;
    }

    static {
        // Maps id, MOTHERID and CHILDIP to columns of the same names. The DAO lookups by
        // "MOTHERID" here and by "CHILDIP" in PrinterOffsetAction depend on these column names.
        OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{new FieldMapper("id", Types.INTEGER, "id"), new FieldMapper("MOTHERID", Types.INTEGER, "MOTHERID"), new FieldMapper("CHILDIP", Types.VARCHAR, "CHILDIP")});
    }
}
