/*
 * Stores per-client printer offsets in the SET_PRINTER_OFFSET table through OBJECT_MAPPER. Each
 * row holds an IP, a template name in CPTNAME, X and Y offsets kept as strings, and a sign value.
 * getList first looks for rows under the client's own IP. If none match, it follows
 * OffsetIPRelativeAction links whose CHILDIP is that IP to the settings they name by id.
 * removeSetting deletes the matching rows and then the links from this IP to the settings it was
 * linked to.
 */
package com.fr.base.print;

import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.ObjectMapper;
import com.fr.web.core.admin.PrinterOffsetHandler;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrinterOffsetAction {
    public static final String TABLE_NAME = "SET_PRINTER_OFFSET";
    private long id = -1L;
    private String IP = "IP";
    private String CPTNAME = "CPTNAME";
    private String OFFSET_X = "OFFSET_X";
    private String OFFSET_Y = "OFFSET_Y";
    private String I_SIGN = "I_SIGN";
    public static final ObjectMapper OBJECT_MAPPER;

    public PrinterOffsetAction() {
    }

    /**
     * offset must hold at least two values. X and Y are kept as their String.valueOf text, so 1.5f
     * becomes "1.5".
     */
    public PrinterOffsetAction(String ip, float[] offset, String cptName, String sign) {
        this.IP = ip;
        this.CPTNAME = cptName;
        this.OFFSET_X = String.valueOf(offset[0]);
        this.OFFSET_Y = String.valueOf(offset[1]);
        this.I_SIGN = sign;
    }

    public PrinterOffsetAction(long id, String ip, float[] offset, String cptName, String sign) {
        this(ip, offset, cptName, sign);
        this.id = id;
    }

    /**
     * The value goes to the DAO as a query parameter with the operator, so callers pass raw
     * text, for example an IP with "=".
     */
    public List listByFieldValue(String fieldName, String fieldValue, String operator) {
        return ScheduleContext.getJdbcDaoManager().listByFieldValue(PrinterOffsetAction.class, fieldName, fieldValue, operator);
    }

    /**
     * Loads every row and keeps those whose I_SIGN equals sign and whose IP is not equal to the
     * cptName argument.
     */
    public List listDistinctIP(String cptName, String sign) {
        List PreviousList = ScheduleContext.getJdbcDaoManager().list(PrinterOffsetAction.class);
        List MidList = new ArrayList();
        Iterator iterator = PreviousList.iterator();

        while(iterator.hasNext()) {
            PrinterOffsetAction offsetaction = (PrinterOffsetAction)iterator.next();
            if (offsetaction.getI_Sign().equals(sign) && !offsetaction.getIP().equals(cptName)) {
                MidList.add(offsetaction);
            }
        }

        return MidList;
    }

    public void deleteByMap(Map map) {
        ScheduleContext.getJdbcDaoManager().deleteByTableMap(PrinterOffsetAction.class, map);
    }

    // the IP of each matching setting is stored in the holder; falls back to the settings linked to this IP
    public List getList(String ip, String cptName, String sign, PrinterOffsetHandler.IPHolder holder) {
        // Only the IP is filtered by the query. Template name and sign are compared below, so
        // cptName and sign must be non-null.
        List previousList = this.listByFieldValue("IP", ip, "=");
        List midList = new ArrayList();
        Iterator iterator = previousList.iterator();

        while(iterator.hasNext()) {
            PrinterOffsetAction pa = (PrinterOffsetAction)iterator.next();
            if (cptName.equals(pa.getCptName()) && sign.equals(pa.getI_Sign())) {
                midList.add(pa);
                holder.ip = pa.getIP();
            }
        }

        // When nothing matches, the holder is not touched here and may be set by getRelativeList
        // to the linked setting's IP.
        return midList.isEmpty() ? this.getRelativeList(ip, cptName, sign, holder) : midList;
    }

    public boolean insertOrUpdate(Object printerOffsetAction) {
        return ScheduleContext.getJdbcDaoManager().saveOrUpdate(printerOffsetAction);
    }

    /**
     * Keeps settings for cptName with a matching sign whose id is among the MOTHERID values linked
     * to ip. Ids are compared as strings because getRelativeIdList returns them as strings. The
     * holder may be null, as removeLinkSetting passes it.
     */
    public List getRelativeList(String ip, String cptName, String sign, PrinterOffsetHandler.IPHolder holder) {
        List motherIdList = this.getRelativeIdList(ip);
        List previousList = this.listByFieldValue("CPTNAME", cptName, "=");
        List midList = new ArrayList();
        Iterator iterator = previousList.iterator();

        while(iterator.hasNext()) {
            PrinterOffsetAction pa = (PrinterOffsetAction)iterator.next();
            if (motherIdList.contains(String.valueOf(pa.getId())) && sign.equals(pa.getI_Sign())) {
                midList.add(pa);
                if (holder != null) {
                    holder.ip = pa.getIP();
                }
            }
        }

        return midList;
    }

    /**
     * The map is the whole delete criteria for deleteByMap. It must also hold the IP, CPTNAME and
     * I_SIGN keys that removeLinkSetting reads.
     */
    public void removeSetting(Map map) {
        this.deleteByMap(map);
        this.removeLinkSetting(map);
    }

    /**
     * Finds the settings this IP is linked to, then deletes by id each link row from such a
     * setting to this IP. The settings themselves are kept.
     */
    public void removeLinkSetting(Map map) {
        List previousList = this.getRelativeList((String)map.get("IP"), (String)map.get("CPTNAME"), (String)map.get("I_SIGN"), null);
        PrinterOffsetAction offsetAction = new PrinterOffsetAction();
        Iterator iterator = previousList.iterator();

        while(iterator.hasNext()) {
            PrinterOffsetAction pa = (PrinterOffsetAction)iterator.next();
            List childList = (new OffsetIPRelativeAction()).getRelativeList(pa.getId(), (String)map.get("IP"));
            Iterator childIterator = childList.iterator();

            while(childIterator.hasNext()) {
                OffsetIPRelativeAction ra = (OffsetIPRelativeAction)childIterator.next();
                ScheduleContext.getJdbcDaoManager().deleteById(OffsetIPRelativeAction.class, ra.getId());
            }
        }

    }

    /**
     * Collects the MOTHERID of every link whose CHILDIP is ip, as strings, keeping duplicates. The
     * loop's update clause adds each id after next has read it.
     */
    private List getRelativeIdList(String ip) {
        List childList = this.getRelativeIPClassList(ip);
        List motherList = new ArrayList();

        OffsetIPRelativeAction ra;
        for(Iterator iterator = childList.iterator(); iterator.hasNext(); motherList.add(String.valueOf(ra.getMotherId()))) {
            ra = (OffsetIPRelativeAction)iterator.next();
        }

        return motherList;
    }

    private List getRelativeIPClassList(String ip) {
        return ScheduleContext.getJdbcDaoManager().listByFieldValue(OffsetIPRelativeAction.class, "CHILDIP", ip, "=");
    }

    public long getId() {
        return this.id;
    }

    public String getIP() {
        return this.IP;
    }

    public String getCptName() {
        return this.CPTNAME;
    }

    public String getOffset_X() {
        return this.OFFSET_X;
    }

    public String getOffset_Y() {
        return this.OFFSET_Y;
    }

    public String getI_Sign() {
        return this.I_SIGN;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIP(String ip) {
        this.IP = ip;
    }

    public void setCptName(String cptName) {
        this.CPTNAME = cptName;
    }

    public void setOffset_X(String offset_x) {
        this.OFFSET_X = offset_x;
    }

    public void setOffset_Y(String offset_y) {
        this.OFFSET_Y = offset_y;
    }

    public void setI_Sign(String sign) {
        this.I_SIGN = sign;
    }

    static {
        // Maps each property to a column of the same name. The field names given to
        // listByFieldValue and the map keys read by removeLinkSetting use these column names.
        OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{new FieldMapper("id", Types.INTEGER, "id"), new FieldMapper("IP", Types.VARCHAR, "IP"), new FieldMapper("CPTNAME", Types.VARCHAR, "CPTNAME"), new FieldMapper("OFFSET_X", Types.VARCHAR, "OFFSET_X"), new FieldMapper("OFFSET_Y", Types.VARCHAR, "OFFSET_Y"), new FieldMapper("I_SIGN", Types.VARCHAR, "I_SIGN")});
    }
}
