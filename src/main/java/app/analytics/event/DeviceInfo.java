/*
 * Holds the details that identify the user and the device, and serializes them as one JSON object.
 * EventTracker puts this object first in every upload batch.
 */
package app.analytics.event;

import java.io.Serializable;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 設備資訊類
 * 記錄設備的相關訊息
 * 用戶編號，用戶imei碼，設備id，設備版本，設備型別，設備渠道
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    // 用戶編號，用戶imei碼，設備id，設備版本，設備型別，設備渠道
    public String userId;
    public String imeiMd5;
    public String deviceId;
    public String version;
    public String deviceType;
    public String channel;

    /* 返回設備資訊的JSON字串形式，channel為空時不寫入 */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so any field left unset is
            // simply absent from the output, the same as channel through putOpt.
            json.put(Strings.decode(""), this.userId);
            json.put(Strings.decode(""), this.imeiMd5);
            json.put(Strings.decode(""), this.deviceId);
            json.put(Strings.decode(""), this.version);
            json.put(Strings.decode(""), this.deviceType);
            json.putOpt(Strings.decode(""), this.channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();

    }
}
