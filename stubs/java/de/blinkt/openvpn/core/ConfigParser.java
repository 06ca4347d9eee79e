// Stand-in for the OpenVPN client library's ConfigParser: reads .ovpn text into a VpnProfile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigParser {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /** Directive name to the argument lists of each of its lines (name itself excluded). */
    private final Map<String, List<List<String>>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        private static final long serialVersionUID = 1L;

        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                String inner;
                while ((inner = br.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    block.append(inner).append('\n');
                }
                if (inner == null) {
                    throw new ConfigParseError("inline block <" + tag + "> is not closed");
                }
                options.computeIfAbsent(tag, k -> new ArrayList<>()).add(List.of(block.toString()));
                continue;
            }
            List<String> args = split(line);
            String name = args.remove(0);
            options.computeIfAbsent(name, k -> new ArrayList<>()).add(args);
        }
    }

    /** Splits on whitespace; "a quoted argument" stays one argument. */
    private static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            out.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return out;
    }

    /**
     * This stub reads only the first remote's host and port, falling back to the port directive;
     * the library's converter also reads directives such as proto and inline certificates into the
     * profile.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).isEmpty()) {
            throw new ConfigParseError("no remote in config");
        }
        List<String> remote = remotes.get(0);
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(0);
        List<List<String>> port = options.get("port");
        if (remote.size() > 1) {
            profile.mServerPort = remote.get(1);
        } else if (port != null && !port.get(0).isEmpty()) {
            profile.mServerPort = port.get(0).get(0);
        }
        return profile;
    }
}
