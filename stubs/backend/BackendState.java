// Stand-in for the app's backend server (outside code, not available here): its in-memory state and request handlers.
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.crypto.Cipher;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * State seeded from the data file (see stubs/backend/data.json), then changed only by what the app sends.
 *
 * <p>Data file: {@code {"users":[...], "families":[...], "watches":[...], "store":{path: value}}}.
 * <ul>
 * <li>user: EID, Names (login names, e.g. "xiaomi@xm_openid_1001"), AccessKey (optional seeded access key valid for
 *     all its names until a 10191 issues a new one), NickName, CellPhone, Custom, XiaomiId, HeadKey.</li>
 * <li>family: GID, Name, AdminEID, Members (user EIDs), Watches (watch EIDs).</li>
 * <li>watch: EID, GID (none while no family has bound it), NickName, SimNo, Iccid, QrCode, IMSI, Sex, Height, Weight, DateOfBirth, Custom, HeadKey,
 *     settings {key: value} (60021/60051/60031, e.g. battery_level "&lt;time&gt;_&lt;level&gt;"),
 *     steps {yyyyMMdd: int}, positions [{timestamp yyyyMMddHHmmssSSS, lng, lat, type, city, province, desc, poi,
 *     radius, road}], efences [{EFID, Name, Radius, Desc, Lat, Lng, Type}], contacts [{id, name, user_eid, ring,
 *     number, sub_number, contact_weight, updatTS}], wifi {nearby, saved, connected} (see wifiCommand).</li>
 * <li>store: key-value store of the 401xx CIDs, keys like "GP/&lt;gid&gt;/MSG/&lt;yyyyMMddHHmmssSSS&gt;"; the ads the app lists
 *     are "AD/&lt;id&gt;" {type, status, endTime, maxShowCount, interval, targetUrl, image (Base64 JPEG)}.</li>
 * </ul>
 * Dates: a string (or object key) "D-&lt;n&gt;" or "D-&lt;n&gt;/&lt;rest&gt;" in the file becomes the yyyyMMdd of n days before the
 * server's start followed by &lt;rest&gt;, so "D-0/120000000" is today 12:00:00.000 and "D-3" is the day three days ago.
 *
 * <p>Result codes: 1 ok; -12 failed / unsupported (RN says why); -14 session invalid; -103 login name not registered.
 */
public class BackendState {

    static final int RC_OK = 1, RC_FAIL = -12, RC_SID = -14, RC_NOT_REGISTERED = -103;

    BackendServer server;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> families = new LinkedHashMap<>();
    final Map<String, JSONObject> watches = new LinkedHashMap<>();
    final NavigableMap<String, Object> store = new TreeMap<>();
    /** login name → access key issued (or seeded). */
    final Map<String, String> accessKeys = new LinkedHashMap<>();
    /** SID → user EID. */
    final Map<String, String> sessions = new LinkedHashMap<>();
    /** statistics uploaded by 70071, per user. */
    final Map<String, JSONArray> statistics = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Calendar startDay = Calendar.getInstance();
    private long lastTime;
    private int nextUserNo = 1;

    /** A watch (user) record as the server now holds it, for tests; null when unknown. */
    public synchronized JSONObject watch(String eid) {
        return watches.get(eid);
    }

    public synchronized JSONObject user(String eid) {
        return users.get(eid);
    }

    public synchronized boolean hasSession(String sid) {
        return sessions.containsKey(sid);
    }

    /** A family record (GID, Members, Watches) as the server now holds it, for tests; null when unknown. */
    public synchronized JSONObject familyRecord(String gid) {
        return families.get(gid);
    }

    public BackendState(File dataFile) throws Exception {
        Object root;
        try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            root = JSONValue.parseWithException(r);
        }
        JSONObject data = (JSONObject) resolveDates(root);
        for (Object o : list(data.get("users"))) {
            JSONObject u = (JSONObject) o;
            users.put(str(u, "EID"), u);
            for (Object n : list(u.get("Names"))) {
                if (u.get("AccessKey") != null) accessKeys.put(n.toString(), str(u, "AccessKey"));
            }
        }
        for (Object o : list(data.get("families"))) families.put(str((JSONObject) o, "GID"), (JSONObject) o);
        for (Object o : list(data.get("watches"))) watches.put(str((JSONObject) o, "EID"), (JSONObject) o);
        JSONObject st = (JSONObject) data.get("store");
        if (st != null) store.putAll(st);
    }

    // ============================================================================== dispatch

    JSONObject handle(BackendServer.Conn c, JSONObject req) {
        int cid = ((Number) req.get("CID")).intValue();
        JSONObject pl = req.get("PL") instanceof JSONObject ? (JSONObject) req.get("PL") : new JSONObject();
        JSONObject r = new JSONObject();
        r.put("CID", cid + 1);
        if (req.get("SN") != null) r.put("SN", req.get("SN"));
        BackendServer.log("rx " + req.toJSONString());
        try {
            switch (cid) {
                case 1:
                    r.put("PL", new JSONObject());
                    return r;
                case 10191:
                    return bindAccount(c, pl, r);
                case 10011:
                    return login(c, pl, r);
                case 10081:
                    return register(pl, r);
                default:
                    break;
            }
            String uid = sessions.get(str(req, "SID"));
            if (uid == null || !users.containsKey(uid)) return rc(r, RC_SID, "session invalid");
            c.sid = str(req, "SID");
            c.userEid = uid;
            JSONObject user = users.get(uid);
            switch (cid) {
                case 70011: return ok(r, new JSONObject());
                case 70021: return ok(r, obj("GMT", timeKey()));
                case 10021: sessions.remove(c.sid); c.sid = null; return ok(r, null);
                case 10051: user.putAll(pl); return ok(r, null);
                case 20091: return ok(r, groupsOf(uid));
                case 20021: return family(r, user, str(pl, "GID"));
                case 20171: return bindWatch(r, user, pl);
                case 20061: return groupAdmin(r, user, pl);
                case 10251: return setWatchFields(r, user, pl);
                case 10261: return watchInfo(r, user, str(pl, "EID"));
                case 30011: return watchCommand(r, user, req, pl);
                case 30031: return groupCommand(r, user, req, pl);
                case 40111: return storePut(r, pl);
                case 40121: return storeList(r, pl);
                case 40131: return storeKeys(r, pl);
                case 40141: return storeRange(r, pl);
                case 40151: return storeGet(r, pl);
                case 50011: return location(r, user, pl);
                case 50031: return lastPositions(r, user, pl);
                case 50041: return dayCounters(r, user, pl);
                case 50051: return dayTrace(r, user, pl);
                case 51011: return fences(r, user, pl);
                case 51021: return setFence(r, user, pl);
                case 51031: return deleteFence(r, user, pl);
                case 60021: return getKey(r, user, pl);
                case 60031: return setKeys(r, user, req, pl);
                case 60051: return getKeys(r, user, pl);
                case 60151: return setSim(r, user, req, pl);
                case 70071: return stats(r, uid, req);
                case 70091: return voiceMessage(r, pl);
                case 70131: return contactChange(r, user, pl);
                case 70141: return contactSync(r, user, pl);
                case 70151: return ring(r, pl);
                default: return rc(r, RC_FAIL, "unsupported CID " + cid);
            }
        } catch (RuntimeException e) {
            return rc(r, RC_FAIL, "bad request: " + e);
        }
    }

    // ============================================================================== login chain

    /** 10191 {token, openid (a login name "xiaomi@…" or a bare openid), uuid, type 1 xiaomi / 2 weixin / 3 qq}. */
    private JSONObject bindAccount(BackendServer.Conn c, JSONObject pl, JSONObject r) throws RuntimeException {
        String name = loginName(pl);
        JSONObject info = new JSONObject();
        if (str(pl, "token") == null || str(pl, "token").isEmpty() || name == null) {
            info.put("result", "fail");
            info.put("code", name == null ? "no_openid" : "no_token");
        } else {
            String key = hex(16);
            accessKeys.put(name, key);
            info.put("result", "ok");
            info.put("accessKey", key);
        }
        if (c.aesKey == null) return rc(r, RC_FAIL, "no session key (PT1) on this connection");
        try {
            byte[] enc = BackendServer.aes(Cipher.ENCRYPT_MODE, c.aesKey, info.toJSONString().getBytes(StandardCharsets.UTF_8));
            return ok(r, obj("data", Base64.getEncoder().encodeToString(enc)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String loginName(JSONObject pl) {
        String id = str(pl, "openid");
        if (id == null || id.isEmpty()) return null;
        if (id.contains("@")) return id;
        Object t = pl.get("type");
        int type = t instanceof Number ? ((Number) t).intValue() : 0;
        return (type == 1 ? "xiaomi@" : type == 2 ? "weixin@" : type == 3 ? "qq@" : "") + id;
    }

    /** 10011 {Name, Password, Type, ads, region}: Password must be md5hex(Name + accessKey). */
    private JSONObject login(BackendServer.Conn c, JSONObject pl, JSONObject r) {
        String name = str(pl, "Name");
        JSONObject user = userByName(name);
        if (user == null) return rc(r, RC_NOT_REGISTERED, "not registered");
        String key = accessKeys.get(name);
        if (key == null) return rc(r, RC_FAIL, "no access key issued for this name");
        String pw = str(pl, "Password");
        if (pw == null || !pw.equalsIgnoreCase(md5Hex(name + key))) return rc(r, RC_FAIL, "wrong password");
        String sid = hex(16);
        sessions.put(sid, str(user, "EID"));
        c.sid = sid;
        c.userEid = str(user, "EID");
        r.put("SID", sid);
        return ok(r, obj("EID", str(user, "EID")));
    }

    /** 10081 {Token, Name, AccessKey, NickName, Alias, Email, [CellPhone, XiaomiId]}. */
    private JSONObject register(JSONObject pl, JSONObject r) {
        String name = str(pl, "Name");
        if (name == null || accessKeys.get(name) == null || !accessKeys.get(name).equals(str(pl, "AccessKey")))
            return rc(r, RC_FAIL, "access key not issued for this name");
        if (userByName(name) != null) return ok(r, null);
        JSONObject u = new JSONObject();
        String eid;
        do {
            eid = "u_new_" + (nextUserNo++);
        } while (users.containsKey(eid));
        u.put("EID", eid);
        JSONArray names = new JSONArray();
        names.add(name);
        u.put("Names", names);
        for (String k : new String[] {"NickName", "CellPhone", "XiaomiId", "Email", "Alias"})
            if (pl.get(k) != null) u.put(k, pl.get(k));
        users.put(eid, u);
        return ok(r, null);
    }

    private JSONObject userByName(String name) {
        if (name == null) return null;
        for (JSONObject u : users.values())
            for (Object n : list(u.get("Names"))) if (name.equals(n)) return u;
        return null;
    }

    // ============================================================================== groups and watches

    JSONArray groupsOf(String uid) {
        JSONArray a = new JSONArray();
        for (JSONObject f : families.values()) if (list(f.get("Members")).contains(uid)) a.add(groupJson(f));
        return a;
    }

    private JSONObject groupJson(JSONObject f) {
        JSONObject g = new JSONObject();
        g.put("GID", f.get("GID"));
        g.put("Name", f.get("Name"));
        g.put("AdminEID", f.get("AdminEID"));
        JSONArray members = new JSONArray();
        for (Object m : list(f.get("Members"))) {
            JSONObject u = users.get(m.toString());
            if (u == null) continue;
            JSONObject mj = new JSONObject();
            for (String k : new String[] {"EID", "NickName", "CellPhone", "Custom", "XiaomiId", "HeadKey"})
                if (u.get(k) != null) mj.put(k, u.get(k));
            members.add(mj);
        }
        g.put("Members", members);
        JSONArray ws = new JSONArray();
        for (Object w : list(f.get("Watches"))) if (watches.containsKey(w.toString())) ws.add(watchJson(watches.get(w.toString())));
        g.put("Watches", ws);
        return g;
    }

    static final String[] WATCH_FIELDS = {"EID", "GID", "NickName", "SimNo", "Iccid", "QrCode", "Sex", "Height", "Weight",
            "DateOfBirth", "Custom", "HeadKey", "Version"};

    private static JSONObject watchJson(JSONObject w) {
        JSONObject j = new JSONObject();
        for (String k : WATCH_FIELDS) if (w.get(k) != null) j.put(k, w.get(k));
        return j;
    }

    private boolean inFamily(JSONObject user, String gid) {
        JSONObject f = families.get(gid);
        return f != null && list(f.get("Members")).contains(str(user, "EID"));
    }

    /** The watch if the user shares a family with it, else null. */
    private JSONObject watchOf(JSONObject user, String eid) {
        JSONObject w = eid == null ? null : watches.get(eid);
        if (w == null) return null;
        for (JSONObject f : families.values())
            if (list(f.get("Watches")).contains(eid) && list(f.get("Members")).contains(str(user, "EID"))) return w;
        return null;
    }

    private JSONObject family(JSONObject r, JSONObject user, String gid) {
        if (!inFamily(user, gid)) return rc(r, RC_FAIL, "no such family");
        return ok(r, groupJson(families.get(gid)));
    }

    /** 20061: sub_action 220 {GID} = the user leaves; sub_action 202 {GID, EID} = the admin removes a member or watch. */
    private JSONObject groupAdmin(JSONObject r, JSONObject user, JSONObject pl) {
        String gid = str(pl, "GID");
        if (!inFamily(user, gid)) return rc(r, RC_FAIL, "no such family");
        JSONObject f = families.get(gid);
        int sub = intOf(pl.get("sub_action"), 0);
        String eid = sub == 220 ? str(user, "EID") : str(pl, "EID");
        if (sub == 202 && !str(user, "EID").equals(f.get("AdminEID")) && !str(user, "EID").equals(eid))
            return rc(r, RC_FAIL, "only the admin can remove others");
        if (sub != 220 && sub != 202) return rc(r, RC_FAIL, "unsupported sub_action " + sub);
        boolean removed = list(f.get("Members")).remove(eid) | list(f.get("Watches")).remove(eid);
        if (!removed) return rc(r, RC_FAIL, "not in family");
        JSONArray ids = new JSONArray();
        ids.add(eid);
        JSONObject p = obj("GID", gid);
        p.put("EIDList", ids);
        return ok(r, p);
    }

    /**
     * 20171 {SerialNo (the watch's QrCode) or IMSI}: binds a watch that is in no family yet to the user's first family
     * (a new one when the user has none). PL {EID, GID}.
     */
    private JSONObject bindWatch(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = null;
        for (JSONObject x : watches.values())
            if ((pl.get("SerialNo") != null && pl.get("SerialNo").equals(x.get("QrCode")))
                    || (pl.get("IMSI") != null && pl.get("IMSI").equals(x.get("IMSI")))) w = x;
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        for (JSONObject f : families.values())
            if (list(f.get("Watches")).contains(str(w, "EID"))) return rc(r, RC_FAIL, "bound already");
        JSONObject fam = null;
        for (JSONObject f : families.values()) if (fam == null && list(f.get("Members")).contains(str(user, "EID"))) fam = f;
        if (fam == null) {
            fam = obj("GID", "G" + hex(8));
            fam.put("Name", "Home");
            fam.put("AdminEID", str(user, "EID"));
            JSONArray m = new JSONArray();
            m.add(str(user, "EID"));
            fam.put("Members", m);
            fam.put("Watches", new JSONArray());
            families.put(str(fam, "GID"), fam);
        }
        list(fam.get("Watches")).add(str(w, "EID"));
        w.put("GID", fam.get("GID"));
        JSONObject p = obj("EID", str(w, "EID"));
        p.put("GID", fam.get("GID"));
        return ok(r, p);
    }

    /** 10251 {EID, one of SimNo, DateOfBirth, Height, Weight, Custom, NickName, Sex}. */
    private JSONObject setWatchFields(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        for (Map.Entry<String, Object> e : pl.entrySet())
            if (!e.getKey().equals("EID") && !e.getKey().equals("GID")) w.put(e.getKey(), e.getValue());
        return ok(r, null);
    }

    private JSONObject watchInfo(JSONObject r, JSONObject user, String eid) {
        JSONObject w = watchOf(user, eid);
        return w == null ? rc(r, RC_FAIL, "no such watch") : ok(r, watchJson(w));
    }

    // ============================================================================== commands relayed to watches

    private static String firstTeid(JSONObject req, JSONObject pl) {
        Object t = req.get("TEID") != null ? req.get("TEID") : pl.get("TEID");
        if (t instanceof List && !((List<?>) t).isEmpty()) return String.valueOf(((List<?>) t).get(0));
        return t == null ? str(pl, "EID") : t.toString();
    }

    /**
     * 30011 {sub_action, SMS, [Key]} to TEID[0] (no answer while the watch is off). The watch's answer is computed
     * from its state: PL {sub_action, EID,
     * and Key: settings[Key] when a Key is asked}. Other fields (Wi-Fi profiles etc.) are stored in the watch's settings
     * under "cmd_<sub_action>" so a later read returns what the app sent.
     */
    private JSONObject watchCommand(JSONObject r, JSONObject user, JSONObject req, JSONObject pl) {
        String eid = firstTeid(req, pl);
        JSONObject w = watchOf(user, eid);
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        JSONObject settings = settings(w);
        // A watch that is switched off (status 2) or in flight mode (3) gets the command but never answers.
        String status = str(settings, "watch_status");
        if (status != null && (status.endsWith("_2") || status.endsWith("_3"))) return null;
        int sub = intOf(pl.get("sub_action"), 0);
        if (sub == 505 || sub == 506 || sub == 508 || sub == 509) return wifiCommand(r, eid, w, pl);
        JSONObject p = new JSONObject();
        p.put("sub_action", pl.get("sub_action"));
        p.put("EID", eid);
        if (pl.get("cmd_id") != null) p.put("cmd_id", pl.get("cmd_id"));
        // 303 monitor call: the watch takes it (RC 1) and calls the number given.
        if (intOf(pl.get("sub_action"), 0) == 303) p.put("RC", 1);
        String key = str(pl, "Key");
        if (key != null && settings.get(key) != null) p.put(key, settings.get(key));
        JSONObject stored = new JSONObject();
        for (Map.Entry<String, Object> e : pl.entrySet())
            if (!e.getKey().equals("SMS") && !e.getKey().equals("Key")) stored.put(e.getKey(), e.getValue());
        if (stored.size() > 1) settings.put("cmd_" + pl.get("sub_action"), stored.toJSONString());
        // Asked to locate itself (sub_action 100), the watch reports its latest position to its families' users (50112).
        List<JSONObject> ps = positions(w);
        if (intOf(pl.get("sub_action"), 0) == 100 && !ps.isEmpty() && server != null) {
            JSONObject push = new JSONObject();
            push.put("CID", 50112);
            push.put("SN", 0);
            push.put("RC", RC_OK);
            push.put("SEID", eid);
            push.put("PL", pointJson(eid, ps.get(ps.size() - 1)));
            for (JSONObject f : families.values())
                if (list(f.get("Watches")).contains(eid))
                    for (Object m : list(f.get("Members"))) server.pushToUser(m.toString(), push);
        }
        // Asked for its battery curve (sub_action 304), the watch tells the asker in a notice (30012 without RC) the
        // key of that day's battery log (Exception 0: no fault), which 40151 serves (see batteryLog).
        if (sub == 304 && server != null) {
            String ts = str(pl, "timestamp") != null && str(pl, "timestamp").length() >= 8 ? str(pl, "timestamp") : timeKey();
            JSONObject n = obj("sub_action", 304);
            n.put("EID", eid);
            n.put("Exception", 0);
            n.put("Key", "EP/" + eid + "/BATTERY/" + ts.substring(0, 8));
            n.put("timestamp", ts);
            JSONObject push = obj("CID", 30012);
            push.put("SN", 0);
            push.put("SEID", eid);
            push.put("PL", n);
            server.pushToUser(str(user, "EID"), push);
        }
        // Asked to record its surroundings (sub_action 103), the watch sends its family what it heard, as it sends a
        // voice message: a "record" of 5 s (AMR, silent frames) in the media cipher it shares with the app.
        if (sub == 103 && server != null) {
            byte[] amr = new byte[6 + 250 * 13];
            System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
            for (int i = 6; i < amr.length; i += 13) amr[i] = 0x04;
            JSONObject v = obj("Type", "record");
            v.put("Duration", 5);
            v.put("Content", Base64.getEncoder().encodeToString(app.util.CipherUtil.decrypt(amr)));
            JSONObject push = messageFromWatch(eid, v);
            for (Object m : list(families.get(str(w, "GID")).get("Members"))) server.pushToUser(m.toString(), push);
        }
        r.put("SEID", eid);
        return ok(r, p);
    }

    /**
     * The watch's Wi-Fi (30011), answered from its "wifi" {nearby: [{ssid, need_auth, rssi}], saved: [{ssid, need_auth,
     * prof_id, password}], connected: ssid}: 506 scan → ssid_list of the nearby networks; 505 connect (cmd_id 0: a nearby
     * ssid with wifipassword, kept as a saved profile; 1: a saved prof_id) → result 0, or result 1 cause 0 when out of
     * reach; 509 disconnect → result 0; 508 saved profiles: cmd_id 0 → ssid_list, 1 new password, 2 delete.
     */
    private JSONObject wifiCommand(JSONObject r, String eid, JSONObject w, JSONObject pl) {
        if (!(w.get("wifi") instanceof JSONObject)) w.put("wifi", new JSONObject());
        JSONObject wifi = (JSONObject) w.get("wifi");
        if (!(wifi.get("saved") instanceof JSONArray)) wifi.put("saved", new JSONArray());
        JSONArray saved = (JSONArray) wifi.get("saved");
        List<Object> nearby = list(wifi.get("nearby"));
        int sub = intOf(pl.get("sub_action"), 0), cmd = intOf(pl.get("cmd_id"), 0), maxId = 0;
        JSONObject p = obj("sub_action", sub);
        p.put("EID", eid);
        if (pl.get("cmd_id") != null) p.put("cmd_id", cmd);
        JSONObject profile = null;
        for (Object o : saved) {
            int id = intOf(((JSONObject) o).get("prof_id"), 0);
            maxId = Math.max(maxId, id);
            if (cmd == 0 ? ((JSONObject) o).get("ssid").equals(pl.get("ssid")) : id == intOf(pl.get("prof_id"), -1)) profile = (JSONObject) o;
        }
        if (sub == 506 || (sub == 508 && cmd == 0)) {
            JSONArray a = new JSONArray();
            for (Object o : sub == 506 ? nearby : saved) {
                JSONObject e = new JSONObject();
                for (String k : new String[] {"ssid", "need_auth", sub == 506 ? "rssi" : "prof_id"}) e.put(k, ((JSONObject) o).get(k));
                a.add(e);
            }
            p.put("ssid_list", a);
        } else if (sub == 508) {
            if (profile == null) return rc(r, RC_FAIL, "no such profile");
            if (cmd == 2) saved.remove(profile);
            else profile.put("password", pl.get("password"));
        } else if (sub == 509) {
            wifi.remove("connected");
            p.put("result", 0);
        } else {
            String ssid = cmd == 1 ? (profile == null ? null : str(profile, "ssid")) : str(pl, "ssid");
            JSONObject net = null;
            for (Object o : nearby) if (ssid != null && ssid.equals(((JSONObject) o).get("ssid"))) net = (JSONObject) o;
            p.put("result", net == null ? 1 : 0);
            if (net == null) {
                p.put("cause", 0);
            } else {
                if (profile == null) {
                    profile = obj("ssid", ssid);
                    profile.put("need_auth", net.get("need_auth"));
                    profile.put("prof_id", maxId + 1);
                    saved.add(profile);
                }
                if (cmd == 0) profile.put("password", pl.get("wifipassword"));
                wifi.put("connected", ssid);
            }
        }
        r.put("SEID", eid);
        return ok(r, p);
    }

    /** 30031 {sub_action, EID, ...} to TGID. */
    private JSONObject groupCommand(JSONObject r, JSONObject user, JSONObject req, JSONObject pl) {
        String gid = str(req, "TGID");
        if (!inFamily(user, gid)) return rc(r, RC_FAIL, "no such family");
        JSONObject p = obj("sub_action", pl.get("sub_action"));
        p.put("GID", gid);
        return ok(r, p);
    }

    // ============================================================================== key-value store (401xx)

    /** 40111 PL {path: value}; "#TIME#" in a path becomes yyyyMMddHHmmssSSS (inverse time after "/MSG/", see timeFor). PL of the reply: [stored keys]. */
    private JSONObject storePut(JSONObject r, JSONObject pl) {
        JSONArray keys = new JSONArray();
        for (Map.Entry<String, Object> e : pl.entrySet()) {
            String k = e.getKey().replace("#TIME#", timeFor(e.getKey()));
            store.put(k, e.getValue());
            keys.add(k);
        }
        return ok(r, keys);
    }

    private static String prefixOf(String key) {
        return key.substring(0, key.lastIndexOf('/') + 1);
    }

    /** Keys with the same prefix as key, at or before key, newest first. */
    private List<String> keysDown(String key, int max) {
        List<String> out = new ArrayList<>();
        String prefix = prefixOf(key);
        for (String k : store.headMap(key, true).descendingKeySet()) {
            if (!k.startsWith(prefix)) {
                if (k.compareTo(prefix) < 0) break;
                continue;
            }
            if (out.size() >= max) break;
            out.add(k);
        }
        return out;
    }

    /** 40121 {Key, Size, Type}: PL {List: [{Key: last path segment, …value fields}]}. */
    private JSONObject storeList(JSONObject r, JSONObject pl) {
        JSONArray a = new JSONArray();
        for (String k : keysDown(str(pl, "Key"), intOf(pl.get("Size"), 15))) {
            JSONObject e = new JSONObject();
            Object v = store.get(k);
            if (v instanceof Map) e.putAll((Map<String, Object>) v);
            else e.put("Value", v);
            e.put("Key", k.substring(k.lastIndexOf('/') + 1));
            a.add(e);
        }
        return ok(r, obj("List", a));
    }

    /** 40131 {Key, Size}: PL {List: [full paths]}. */
    private JSONObject storeKeys(JSONObject r, JSONObject pl) {
        JSONArray a = new JSONArray();
        a.addAll(keysDown(str(pl, "Key"), intOf(pl.get("Size"), 15)));
        return ok(r, obj("List", a));
    }

    /** 40141 {KeyBegin (newest), KeyEnd (oldest, excluded), Type}: PL {Size: count}. */
    private JSONObject storeRange(JSONObject r, JSONObject pl) {
        String begin = str(pl, "KeyBegin"), end = str(pl, "KeyEnd");
        if (end == null || end.compareTo(begin) > 0) end = prefixOf(begin);
        String prefix = prefixOf(begin);
        int n = 0;
        for (String k : store.subMap(end, false, begin, true).keySet()) if (k.startsWith(prefix)) n++;
        return ok(r, obj("Size", n));
    }

    private JSONObject storeGet(JSONObject r, JSONObject pl) {
        Object v = store.get(str(pl, "Key"));
        String[] bat = String.valueOf(str(pl, "Key")).split("/");
        if (v == null && bat.length == 4 && bat[0].equals("EP") && bat[2].equals("BATTERY")) return batteryLog(r, watches.get(bat[1]), bat[3]);
        if (v == null) return rc(r, RC_FAIL, "no such key");
        return ok(r, v instanceof JSONObject ? v : obj("Value", v));
    }

    /** 40151 Key "EP/&lt;eid&gt;/BATTERY/&lt;yyyyMMdd&gt;": PL {BAT_LOG: Base64 of the gzipped lines "&lt;time&gt;,&lt;mV&gt;"} of the watch's "battery_log" {time: mV} that day. */
    private JSONObject batteryLog(JSONObject r, JSONObject w, String day) {
        JSONObject log = w != null && w.get("battery_log") instanceof JSONObject ? (JSONObject) w.get("battery_log") : new JSONObject();
        StringBuilder lines = new StringBuilder();
        for (String t : new TreeMap<>(log).keySet()) if (t.startsWith(day)) lines.append(t).append(',').append(log.get(t)).append('\n');
        if (lines.length() == 0) return rc(r, RC_FAIL, "no battery log that day");
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(bytes)) {
                gz.write(lines.toString().getBytes(StandardCharsets.UTF_8));
            }
            return ok(r, obj("BAT_LOG", Base64.getEncoder().encodeToString(bytes.toByteArray())));
        } catch (java.io.IOException e) {
            return rc(r, RC_FAIL, e.toString());
        }
    }

    /** 70091 {Key "…#TIME#", Value, SMS}: stored like 40111; PL {Key}. */
    private JSONObject voiceMessage(JSONObject r, JSONObject pl) {
        String k = str(pl, "Key").replace("#TIME#", timeFor(str(pl, "Key")));
        store.put(k, pl.get("Value"));
        return ok(r, obj("Key", k));
    }

    // ============================================================================== positions and steps

    private static JSONObject pointJson(String eid, JSONObject p) {
        JSONObject res = new JSONObject();
        for (String k : new String[] {"type", "city", "province", "desc", "poi", "road"})
            if (p.get(k) != null) res.put(k, p.get(k).toString());
        res.put("radius", String.valueOf(p.get("radius") == null ? 0 : p.get("radius")));
        if (!res.containsKey("type")) res.put("type", "1");
        res.put("location", p.get("lng") + "," + p.get("lat"));
        JSONObject j = new JSONObject();
        j.put("EID", eid);
        j.put("status", "1");
        j.put("timestamp", p.get("timestamp"));
        j.put("result", res);
        return j;
    }

    private List<JSONObject> positions(JSONObject w) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : list(w.get("positions"))) l.add((JSONObject) o);
        l.sort((a, b) -> String.valueOf(a.get("timestamp")).compareTo(String.valueOf(b.get("timestamp"))));
        return l;
    }

    /** 50011 {GID or EID}: PL = newest point of the watch (the family's first watch for a GID). */
    private JSONObject location(JSONObject r, JSONObject user, JSONObject pl) {
        String eid = str(pl, "EID");
        if (eid == null && inFamily(user, str(pl, "GID"))) {
            List<Object> ws = list(families.get(str(pl, "GID")).get("Watches"));
            if (!ws.isEmpty()) eid = ws.get(0).toString();
        }
        JSONObject w = watchOf(user, eid);
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        List<JSONObject> ps = positions(w);
        if (ps.isEmpty()) return rc(r, RC_FAIL, "no position");
        return ok(r, pointJson(eid, ps.get(ps.size() - 1)));
    }

    /** 50031 {EID, Key, Size}: PL {List: {timestamp: point}} with the newest Size points. */
    private JSONObject lastPositions(JSONObject r, JSONObject user, JSONObject pl) {
        String eid = str(pl, "EID");
        JSONObject w = watchOf(user, eid);
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        List<JSONObject> ps = positions(w);
        int size = Math.max(1, intOf(pl.get("Size"), 1));
        JSONObject map = new JSONObject();
        for (int i = Math.max(0, ps.size() - size); i < ps.size(); i++) {
            JSONObject p = pointJson(eid, ps.get(i));
            p.remove("timestamp");
            map.put(String.valueOf(ps.get(i).get("timestamp")), p);
        }
        return ok(r, obj("List", map));
    }

    /** 50041 {EID, Days[] | KeyBegin..KeyEnd}: PL {yyyyMMdd: steps} for the days that have a value. */
    private JSONObject dayCounters(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        JSONObject steps = w.get("steps") instanceof JSONObject ? (JSONObject) w.get("steps") : new JSONObject();
        JSONObject out = new JSONObject();
        if (pl.get("Days") instanceof List) {
            for (Object d : (List<?>) pl.get("Days")) if (steps.get(String.valueOf(d)) != null) out.put(String.valueOf(d), steps.get(String.valueOf(d)));
        } else {
            String a = str(pl, "KeyBegin"), b = str(pl, "KeyEnd");
            String lo = a == null || (b != null && b.compareTo(a) < 0) ? b : a, hi = lo == a ? b : a;
            for (Map.Entry<String, Object> e : steps.entrySet())
                if ((lo == null || e.getKey().compareTo(lo) >= 0) && (hi == null || e.getKey().compareTo(hi) <= 0))
                    out.put(e.getKey(), e.getValue());
        }
        return ok(r, out);
    }

    /** 50051 {EID, Date yyyyMMdd or [yyyyMMdd]}: PL {timestamp: point} for those days; -12 when they have none. */
    private JSONObject dayTrace(JSONObject r, JSONObject user, JSONObject pl) {
        String eid = str(pl, "EID");
        JSONObject w = watchOf(user, eid);
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        List<Object> days = pl.get("Date") instanceof List ? list(pl.get("Date")) : new ArrayList<Object>();
        if (days.isEmpty() && pl.get("Date") != null) days.add(str(pl, "Date"));
        JSONObject out = new JSONObject();
        for (JSONObject p : positions(w)) {
            String ts = String.valueOf(p.get("timestamp"));
            if (days.contains(ts.substring(0, Math.min(8, ts.length())))) {
                JSONObject j = pointJson(eid, p);
                j.remove("timestamp");
                out.put(ts, j);
            }
        }
        return out.isEmpty() ? rc(r, RC_FAIL, "no points on those days") : ok(r, out);
    }

    /** 51011 {EID}: PL {EFID: {Name, Radius, Desc, Lat, Lng, Type}}. */
    private JSONObject fences(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        JSONObject out = new JSONObject();
        for (Object o : list(w.get("efences"))) {
            JSONObject f = new JSONObject();
            f.putAll((JSONObject) o);
            out.put(str(f, "EFID"), f);
            f.remove("EFID");
        }
        return ok(r, out);
    }

    private JSONObject fence(JSONObject w, String efid) {
        for (Object o : list(w.get("efences"))) if (efid != null && efid.equals(((JSONObject) o).get("EFID"))) return (JSONObject) o;
        return null;
    }

    /** 51021 {EID, EFID (none for a new fence), Name, Radius, Lat, Lng, Desc}: PL {EFID}. */
    private JSONObject setFence(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        if (!(w.get("efences") instanceof JSONArray)) w.put("efences", new JSONArray());
        String efid = str(pl, "EFID") != null ? str(pl, "EFID") : "EF" + hex(4);
        JSONObject f = fence(w, efid);
        if (f == null) {
            f = obj("EFID", efid);
            f.put("Type", 1);
            ((JSONArray) w.get("efences")).add(f);
        }
        for (String k : new String[] {"Name", "Radius", "Lat", "Lng", "Desc"}) if (pl.get(k) != null) f.put(k, pl.get(k));
        return ok(r, obj("EFID", efid));
    }

    /** 51031 {EID, EFID}. */
    private JSONObject deleteFence(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        JSONObject f = fence(w, str(pl, "EFID"));
        if (f == null) return rc(r, RC_FAIL, "no such fence");
        list(w.get("efences")).remove(f);
        return ok(r, obj("EFID", str(pl, "EFID")));
    }

    // ============================================================================== watch settings (600xx)

    private static JSONObject settings(JSONObject w) {
        if (!(w.get("settings") instanceof JSONObject)) w.put("settings", new JSONObject());
        return (JSONObject) w.get("settings");
    }

    /** 60021 {EID, Key}: PL {Key: value}; a key the watch has not set is left out, as 60051 does. */
    private JSONObject getKey(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        Object v = settings(w).get(str(pl, "Key"));
        JSONObject p = new JSONObject();
        if (v != null) p.put(str(pl, "Key"), v);
        p.put("EID", str(pl, "EID"));
        return ok(r, p);
    }

    /** 60051 {EID, Keys[]}: PL {key: value} for the keys that are set. */
    private JSONObject getKeys(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        JSONObject p = new JSONObject();
        for (Object k : list(pl.get("Keys"))) {
            Object v = settings(w).get(String.valueOf(k));
            if (v != null) p.put(String.valueOf(k), v);
        }
        p.put("EID", str(pl, "EID"));
        return ok(r, p);
    }

    /** 60031 {key: value…, TEID, settype, TGID, SMS}: stored in the watch's settings. */
    private JSONObject setKeys(JSONObject r, JSONObject user, JSONObject req, JSONObject pl) {
        JSONObject w = watchOf(user, firstTeid(req, pl));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        for (Map.Entry<String, Object> e : pl.entrySet()) {
            String k = e.getKey();
            if (!k.equals("TEID") && !k.equals("settype") && !k.equals("TGID") && !k.equals("SMS") && !k.equals("EID"))
                settings(w).put(k, e.getValue());
        }
        return ok(r, null);
    }

    /** 60151 {TGID, sub_action 180, SimNo, EID, RemoveOld}. */
    private JSONObject setSim(JSONObject r, JSONObject user, JSONObject req, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        if (pl.get("SimNo") == null) return rc(r, RC_FAIL, "no SimNo");
        w.put("SimNo", pl.get("SimNo"));
        return ok(r, null);
    }

    /**
     * 70151 {Key "EP/&lt;eid&gt;/PHONELIST/&lt;number&gt;/RING/#TIME#", voice (text to speak), theme}: stands in for the
     * server's speech synthesis with a silent 8 kHz WAV, 200 ms per character of the text; stored under Key, which 40151 serves.
     * PL {Key, data {format, Content (base64)}}.
     */
    private JSONObject ring(JSONObject r, JSONObject pl) {
        String k = str(pl, "Key").replace("#TIME#", timeKey());
        String voice = str(pl, "voice") == null ? "" : str(pl, "voice");
        int n = 1600 * Math.max(1, voice.length());
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        JSONObject data = obj("format", "wav");
        data.put("Content", Base64.getEncoder().encodeToString(b.array()));
        JSONObject stored = obj("voice", voice);
        stored.put("theme", pl.get("theme"));
        stored.put("format", "wav");
        stored.put("Content", data.get("Content"));
        store.put(k, stored);
        JSONObject p = obj("Key", k);
        p.put("data", data);
        return ok(r, p);
    }

    private JSONObject stats(JSONObject r, String uid, JSONObject req) {
        JSONArray a = statistics.computeIfAbsent(uid, k -> new JSONArray());
        if (req.get("PL") instanceof List) a.addAll((List<?>) req.get("PL"));
        return ok(r, null);
    }

    // ============================================================================== contacts (70131 / 70141)

    /** 70131 {GID, EID (watch), id, optype 0 add / 1 modify / 2 delete, user_eid, number, sub_number, name, ring, contact_weight}. */
    private JSONObject contactChange(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        if (!(w.get("contacts") instanceof JSONArray)) w.put("contacts", new JSONArray());
        JSONArray cs = (JSONArray) w.get("contacts");
        String id = str(pl, "id");
        int op = intOf(pl.get("optype"), 0);
        JSONObject found = null;
        for (Object o : cs) if (id != null && id.equals(((JSONObject) o).get("id"))) found = (JSONObject) o;
        if (op == 2) {
            if (found == null) return rc(r, RC_FAIL, "no such contact");
            cs.remove(found);
        } else {
            if (found == null) {
                found = new JSONObject();
                found.put("id", id);
                cs.add(found);
            }
            for (String k : new String[] {"name", "user_eid", "ring", "number", "sub_number", "contact_weight"})
                if (pl.get(k) != null) found.put(k, pl.get(k));
            if (found.get("contact_weight") == null) found.put("contact_weight", 0);
        }
        String ts = timeKey();
        if (op != 2) found.put("updatTS", ts);
        JSONObject p = obj("updatTS", ts);
        p.put("id", id);
        return ok(r, p);
    }

    /** 70141 {EID}: PL {EID, sync_array: [contact]}. */
    private JSONObject contactSync(JSONObject r, JSONObject user, JSONObject pl) {
        JSONObject w = watchOf(user, str(pl, "EID"));
        if (w == null) return rc(r, RC_FAIL, "no such watch");
        JSONArray a = new JSONArray();
        a.addAll(list(w.get("contacts")));
        JSONObject p = obj("sync_array", a);
        p.put("EID", str(pl, "EID"));
        return ok(r, p);
    }

    // ============================================================================== helpers

    private static JSONObject ok(JSONObject r, Object pl) {
        r.put("RC", RC_OK);
        if (pl != null) r.put("PL", pl);
        return r;
    }

    private static JSONObject rc(JSONObject r, int rc, String why) {
        r.put("RC", rc);
        r.put("RN", why);
        if (((Number) r.get("CID")).intValue() < 1000) r.put("PL", new JSONObject());
        return r;
    }

    static JSONObject obj(String k, Object v) {
        JSONObject o = new JSONObject();
        o.put(k, v);
        return o;
    }

    static String str(Map<?, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? null : v.toString();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static int intOf(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? def : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** yyyyMMddHHmmssSSS, strictly increasing. */
    synchronized String timeKey() {
        long t = Math.max(System.currentTimeMillis(), lastTime + 1);
        lastTime = t;
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(t));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces a leading "D-<n>" in every string and object key by the yyyyMMdd of n days before today. */
    @SuppressWarnings("unchecked")
    private Object resolveDates(Object o) {
        if (o instanceof String) return resolveDay((String) o);
        if (o instanceof Map) {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
                out.put(resolveDay(e.getKey()), resolveDates(e.getValue()));
            return out;
        }
        if (o instanceof List) {
            JSONArray out = new JSONArray();
            for (Object x : (List<Object>) o) out.add(resolveDates(x));
            return out;
        }
        return o;
    }

    private String resolveDay(String s) {
        if (!s.startsWith("D-")) return s;
        int slash = s.indexOf('/');
        String n = slash < 0 ? s.substring(2) : s.substring(2, slash);
        if (n.isEmpty() || n.length() > 4 || !n.chars().allMatch(Character::isDigit)) return s;
        Calendar c = (Calendar) startDay.clone();
        c.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(n));
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime()) + (slash < 0 ? "" : s.substring(slash + 1));
    }

    // ============================================================================== chat

    /** The time part of a new key: chat messages ("…/MSG/#TIME#") are keyed by inverse time (99…9 − time, newest smallest). */
    private String timeFor(String key) {
        String t = timeKey();
        if (!key.contains("/MSG/")) return t;
        String k = new java.math.BigInteger("99999999999999999").subtract(new java.math.BigInteger(t)).toString();
        return "00000000000000000".substring(k.length()) + k;
    }

    /** A stored value of the key-value store (for tests); null when none. */
    public synchronized Object stored(String key) {
        return store.get(key);
    }

    /** The stored keys that start with prefix, in key order (for tests). */
    public synchronized List<String> storedKeys(String prefix) {
        List<String> out = new ArrayList<>();
        for (String k : store.tailMap(prefix, true).keySet()) {
            if (!k.startsWith(prefix)) break;
            out.add(k);
        }
        return out;
    }

    /**
     * A watch sends a chat message (value {Type, Duration, Content}): it is stored under
     * "GP/&lt;gid&gt;/MSG/&lt;inverse time&gt;" as the watch's (EID), and the push the server sends the
     * family's users for it is returned (30032 from the watch, sub_action 105 with the Key; the
     * app fetches the message by key). Null for a watch in no family.
     */
    public synchronized JSONObject messageFromWatch(String eid, JSONObject value) {
        JSONObject w = watches.get(eid);
        String gid = w == null ? null : str(w, "GID");
        if (gid == null) return null;
        JSONObject v = new JSONObject();
        v.putAll(value);
        v.put("EID", eid);
        String key = "GP/" + gid + "/MSG/" + timeFor("/MSG/");
        store.put(key, v);
        JSONObject push = new JSONObject();
        push.put("CID", 30032);
        push.put("SN", (int) System.currentTimeMillis());
        push.put("SEID", eid);
        push.put("TGID", gid);
        JSONObject p = obj("sub_action", 105);
        p.put("Key", key);
        push.put("PL", p);
        return push;
    }
}
