/*
 * Keeps a code-to-name protocol map read as JSON from a URL, and turns '$'-separated messages into
 * sorted maps. The constructor loads the map at once, so a bad URL or bad JSON fails construction.
 * A daemon Hutool scheduler then reloads the map on a cron whose first field is seconds, and the
 * volatile field lets parsing see each new map.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.cron.Scheduler;
import cn.hutool.cron.task.Task;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ProtocolSdk {

    // Field code -> field name, as the protocol config service serves it.
    private volatile JSONObject protocol;

    public ProtocolSdk(String url, String cron) {
        // The field is assigned only after the read and parse both succeed, so a failing reload
        // leaves the previous map in use.
        Task load = () -> protocol = JSONUtil.parseObj(IoUtil.readUtf8(URLUtil.getStream(URLUtil.url(url))));
        load.execute();
        Scheduler scheduler = new Scheduler();
        scheduler.setMatchSecond(true);
        scheduler.schedule(cron, load);
        scheduler.start(true);
    }

    public TreeMap<String, String> parseProtocolString(String message) {
        TreeMap<String, String> map = new TreeMap<>();
        String[] parts = StringUtils.split(message, "$");
        for (int i = 0; i < parts.length; i++) {
            map.put("params" + i, parts[i]);
        }
        // StringUtils.split drops empty tokens, so "a$$b" gives two parts, and any message with
        // fewer than three parts throws here.
        map.put("did", parts[2]);
        // Only the last part is read as code:value pairs. Each pair's value is taken after its
        // first ':', so "2602:1:2" keeps "1:2". A pair whose code the current map does not list is
        // dropped, yet it still appears inside the raw params entry.
        for (String pair : StringUtils.split(parts[parts.length - 1], ",")) {
            String code = StringUtils.substringBefore(pair, ":");
            if (protocol.containsKey(code)) {
                map.put(code, StringUtils.substringAfter(pair, ":"));
            }
        }
        return map;
    }
}
