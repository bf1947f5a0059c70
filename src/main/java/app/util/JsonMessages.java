/*
 * Builds and reads the JSON envelopes of a request/response protocol using json-smart, and
 * converts DeviceInfo contact lists to and from JSON array text. The builders write CID and SN
 * plus the optional SID, Persistent, target id (TEID or TGID), PL and PARAM keys, and the getters
 * read CID, PL, RC, RN, SEID and SN back from a parsed message. contactsToJson writes the same
 * keys that parseSortedContacts reads, while parseRawContacts reads a different key set.
 * buildMessage, buildGroupMessage, getParams, getSn and getActionId only delegate to other methods
 * here.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.model.DeviceInfo;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class JsonMessages {

    /**
     * buildEidRequest uses this as TEID when it is given null eids.
     */
    public static final String[] defaultTeids = {"123456789132456789"};

    /**
     * CID, SN and TEID are always written, and SID, Persistent and PL only when non-null; for
     * example (5, 1, null, null, null, null) yields CID 5, SN 1 and TEID defaultTeids.
     */
    public static JSONObject buildEidRequest(int cid, int sn, String sid, String pers, String eids[], JSONObject pl) {
        JSONObject json = new JSONObject();
        json.put("CID", cid);
        if (sid != null) {
            json.put("SID", sid);
        }
        json.put("SN", sn);
        if (pers != null) {
            json.put("Persistent", pers);
        }

        if (eids != null) {
            json.put("TEID", eids);
        } else {
            json.put("TEID", defaultTeids);
        }
        if (pl != null) {
            json.put("PL", pl);
        }

        return json;
    }

    /**
     * Same shape as buildEidRequest but with TGID in place of TEID, and TGID is put even when gid
     * is null, with no default.
     */
    public static JSONObject buildGroupRequest(int cid, int sn, String sid, String pers, String gid, JSONObject pl) {
        JSONObject json = new JSONObject();
        json.put("CID", cid);
        if (sid != null) {
            json.put("SID", sid);
        }
        json.put("SN", sn);
        if (pers != null) {
            json.put("Persistent", pers);
        }

        json.put("TGID", gid);
        if (pl != null) {
            json.put("PL", pl);
        }

        return json;
    }

    @SuppressWarnings("unchecked")
    public static JSONObject buildBasicRequest(int cid, int sn, String sid, JSONObject pl) {
        JSONObject json = new JSONObject();
        json.put("CID", cid);
        json.put("SN", sn);
        if (sid != null) {
            json.put("SID", sid);
        }
        if (pl != null) {
            json.put("PL", pl);
        }

        return json;
    }

    /**
     * contacts must be non-null. Entries are written in list order; id, number, contact_weight and
     * updatTS are always written, and the other fields only when non-null.
     */
    public static String contactsToJson(ArrayList<DeviceInfo> contacts) {
        JSONArray list = new JSONArray();
        list.clear();
        for (int j = 0; j < contacts.size(); j++) {
            JSONObject contact = new JSONObject();
            contact.put("id", contacts.get(j).id);
            contact.put("number", contacts.get(j).number);
            if (contacts.get(j).serial != null) {
                contact.put("sub_number", contacts.get(j).serial);
            }
            if (contacts.get(j).ring != null) {
                contact.put("ring", contacts.get(j).ring);
            }
            if (contacts.get(j).userEid != null) {
                contact.put("user_eid", contacts.get(j).userEid);
            }
            if (contacts.get(j).nickname != null) {
                contact.put("name", contacts.get(j).nickname);
            }
            contact.put("contact_weight", contacts.get(j).weight);
            // parseSortedContacts reads this same "updatTS" key, so the value survives a round
            // trip.
            contact.put("updatTS", contacts.get(j).timestampId);

            list.add(contact);
        }
        return list.toString();
    }

    @SuppressWarnings("unchecked")
    public static JSONObject buildRequest(int cid, int sn, String sid, Object pl) {
        JSONObject json = new JSONObject();

        json.put("CID", cid);
        if (sid != null) {
            json.put("SID", sid);
        }
        json.put("SN", sn);
        if (pl != null) {
            json.put("PL", (pl));
        }

        return json;
    }
    @SuppressWarnings("unchecked")
    public static JSONObject buildRequestWithParam(int cid, int sn, String sid, Object pl,Object param) {
        JSONObject json = new JSONObject();

        json.put("CID", cid);
        if (sid != null) {
            json.put("SID", sid);
        }
        json.put("SN", sn);
        if (pl != null) {
            json.put("PL", (pl));
        }
        if (param != null) {
            json.put("PARAM", (param));
        }

        return json;
    }

    /**
     * Null or empty text returns an empty list; otherwise the text must parse to an array of
     * objects, or the casts throw ClassCastException.
     */
    public static ArrayList<DeviceInfo> parseSortedContacts(String jsonList) {
        ArrayList<DeviceInfo> contacts = new ArrayList<DeviceInfo>();
        if (jsonList != null && jsonList.length() > 0) {
            JSONArray list = (JSONArray) JSONValue.parse(jsonList);
            int cs;
            for (cs = 0; cs < list.size(); ++cs) {
                JSONObject contact = (JSONObject) list.get(cs);
                DeviceInfo d = new DeviceInfo();
                d.id = (String) contact.get("id");
                if (contact.get("name") != null) {
                    d.nickname = (String) contact.get("name");
                }
                if (contact.get("user_eid") != null) {
                    d.userEid = (String) contact.get("user_eid");
                }
                if (contact.get("ring") != null) {
                    d.ring = (String) contact.get("ring");
                }
                d.number = (String) contact.get("number");
                if (contact.get("sub_number") != null) {
                    d.serial = (String) contact.get("sub_number");
                }
                if (contact.get("contact_weight") != null) {
                    // The cast unboxes through Integer, so contact_weight must parse as an Integer
                    // for this line to succeed.
                    d.weight = (int)contact.get("contact_weight");
                }
                d.timestampId = (String) contact.get("updatTS");
                // Entries without "number" are dropped, so the result can be shorter than the
                // input array.
                if (d.number != null) {
                    contacts.add(d);
                }
            }
        }
        //按权重降序排序，权重相同时按 id 排序
        Collections.sort(contacts, new Comparator<DeviceInfo>() {
            @Override
            public int compare(DeviceInfo lhs, DeviceInfo rhs) {
                // Example: weights 3, 5, 5 with ids "x", "b", "a" sort to (5,"a"), (5,"b"),
                // (3,"x"). Ties call compareTo on lhs.id, so tied entries need non-null ids.
                int lhsWeight = lhs.weight;
                int rhsWeight = rhs.weight;
                if(lhsWeight > rhsWeight){
                    return -1;
                }else if(lhsWeight < rhsWeight){
                    return 1;
                }else{
                    return lhs.id.compareTo(rhs.id);
                }
            }
        });
        return contacts;
    }

    /**
     * Reads the keys nickname, eid, attri and timeStampId instead of the keys contactsToJson
     * writes, sets no id or weight, and keeps array order with no sort.
     */
    public static ArrayList<DeviceInfo> parseRawContacts(String jsonList) {
        ArrayList<DeviceInfo> contacts = new ArrayList<DeviceInfo>();
        if (jsonList != null && jsonList.length() > 0) {
            JSONArray list = (JSONArray) JSONValue.parse(jsonList);
            int cs;
            for (cs = 0; cs < list.size(); ++cs) {
                JSONObject contact = (JSONObject) list.get(cs);
                DeviceInfo d = new DeviceInfo();
                if (contact.get("nickname") != null) {
                    d.nickname = (String) contact.get("nickname");
                }
                if (contact.get("eid") != null) {
                    d.userEid = (String) contact.get("eid");
                }
                if (contact.get("ring") != null) {
                    d.ring = (String) contact.get("ring");
                }
                d.number = (String) contact.get("number");
                if (contact.get("sub_number") != null) {
                    d.serial = (String) contact.get("sub_number");
                }
                if (contact.get("attri") != null) {
                    d.attribute = (int)contact.get("attri");
                }
                if (contact.get("attri") != null) {
                    d.attribute = (int)contact.get("attri");
                }
                d.timestampId = (String) contact.get("timeStampId");
                // As in parseSortedContacts, entries with no number are skipped.
                if (d.number != null) {
                    contacts.add(d);
                }
            }
        }
        return contacts;
    }

    /**
     * The value is unboxed with no fallback, so a missing CID throws NullPointerException, unlike
     * the getters below that catch.
     */
    public static int getCid(JSONObject jsonMessage) {
        return (Integer) jsonMessage.get("CID");
    }

    public static JSONObject getPayload(JSONObject jsonMessage) {
        return (JSONObject) jsonMessage.get("PL");
    }

    public static JSONArray getPayloadArray(JSONObject jsonMessage) {
        return (JSONArray) jsonMessage.get("PL");
    }

    /**
     * Any failure, including a missing or non-Integer RC, returns -204 instead of throwing.
     */
    public static int getResultCode(JSONObject jsonMessage) {
        try {
            return (Integer) jsonMessage.get("RC");
        } catch (Exception e) {
            return -204;
        }
    }

    /**
     * toString turns a non-string RN into its text; a missing RN makes the call throw, which
     * returns null.
     */
    public static String getResultMessage(JSONObject jsonMessage) {
        try {
            return jsonMessage.get("RN").toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads SEID, a different key from the SID that the builders write.
     */
    public static String getSessionId(JSONObject jsonMessage) {
        try {
            return (String) jsonMessage.get("SEID");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or non-Integer SN reads as 0.
     */
    public static int getSerialNumber(JSONObject jsonMessage) {
        try {
            return (Integer) jsonMessage.get("SN");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as buildEidRequest.
     */
    public static JSONObject buildMessage(int cid, int sn, String sid, String pers, String eids[], JSONObject pl) {
        return buildEidRequest(cid, sn, sid, pers, eids, pl);
    }

    /**
     * Same as buildRequest.
     */
    public static JSONObject buildMessage(int cid, int sn, String sid, Object pl) {
        return buildRequest(cid, sn, sid, pl);
    }

    /**
     * Same as buildGroupRequest.
     */
    public static JSONObject buildGroupMessage(int cid, int sn, String sid, String pers, String gid, JSONObject pl) {
        return buildGroupRequest(cid, sn, sid, pers, gid, pl);
    }

    /**
     * Same as getPayload, so PL must be an object here, not an array.
     */
    public static JSONObject getParams(JSONObject jsonMessage) {
        return getPayload(jsonMessage);
    }

    /**
     * Same as getSerialNumber, including the 0 fallback.
     */
    public static int getSn(JSONObject jsonMessage) {
        return getSerialNumber(jsonMessage);
    }

    /**
     * Same as getCid, and it also throws when CID is missing.
     */
    public static int getActionId(JSONObject jsonMessage) {
        return getCid(jsonMessage);
    }
}
