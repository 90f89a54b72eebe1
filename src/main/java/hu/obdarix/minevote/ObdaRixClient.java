/*
 * Talks to a remote vote API over HTTPS: the constructor validates the credentials and site
 * address and fixes the endpoint, poll() fetches pending votes and drops malformed entries, and
 * acknowledge() reports vote ids back. Both calls go through send(), which builds the JSON body by
 * hand, posts it with a bearer token and throws on anything but HTTP 200 with "ok" set to true.
 */
package hu.obdarix.minevote;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class ObdaRixClient {
    private final HttpClient http; private final URI endpoint; private final String token; private final String serverId;
    ObdaRixClient(String web, String serverId, String token, int timeout) {
        // The server id must be exactly 32 lowercase hex characters and the token 64; uppercase
        // hex is rejected.
        if (!serverId.matches("[a-f0-9]{32}") || !token.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("A szerverazonosító vagy az API-kulcs hibás.");
        URI uri = URI.create(web.trim());
        if (!"https".equals(uri.getScheme()) || uri.getHost()==null || uri.getUserInfo()!=null || uri.getQuery()!=null || uri.getFragment()!=null)
            throw new IllegalArgumentException("A weboldal címe csak HTTPS lehet, felhasználónév és paraméterek nélkül.");
        String path=uri.getPath()==null?"":uri.getPath();
        // only simple path segments are allowed below the site root
        if (!path.isEmpty() && !path.equals("/") && !path.matches("(?:/[a-zA-Z0-9_-]+)+/?")) throw new IllegalArgumentException("Hibás weboldalútvonal.");
        // Trailing slashes are stripped before appending, so a site path "/site/" becomes
        // "/site/api/minevote.php".
        this.endpoint=URI.create(uri.toString().replaceAll("/+$","")+"/api/minevote.php"); this.serverId=serverId; this.token=token;
        // connect timeout is clamped to 3..20 seconds; redirects are never followed
        this.http=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(Math.max(3,Math.min(20,timeout)))).followRedirects(HttpClient.Redirect.NEVER).build();
    }
    private Map<String,Object> send(String action, Collection<String> ids) throws Exception {
        StringBuilder b=new StringBuilder("{\"server_id\":").append(MiniJson.quote(serverId)).append(",\"action\":").append(MiniJson.quote(action));
        // Each id is quoted and comma-separated; a null collection omits the "ids" field entirely,
        // as poll does.
        if (ids!=null){b.append(",\"ids\":[");int n=0;for(String id:ids)b.append(n++>0?",":"").append(MiniJson.quote(id));b.append(']');}
        b.append('}');
        // This 12-second timeout limits the whole request, separately from the clamped connect
        // timeout.
        HttpRequest r=HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(12)).header("Authorization","Bearer "+token).header("Content-Type","application/json").header("Accept","application/json").POST(HttpRequest.BodyPublishers.ofString(b.toString())).build();
        // Since redirects are not followed, a 3xx response also lands here as a failure.
        HttpResponse<String> res=http.send(r,HttpResponse.BodyHandlers.ofString()); if (res.statusCode()!=200) throw new IllegalStateException("HTTP "+res.statusCode()+" (kulcs, szerverjóváhagyás vagy kapcsolat)");
        var json=MiniJson.object(MiniJson.parse(res.body())); if(!Boolean.TRUE.equals(json.get("ok"))) throw new IllegalStateException("A ObdaRix nem fogadta el a kérést."); return json;
    }
    /**
     * Entries failing validation (32-hex id, 3 to 16 character name, positive timestamp) are
     * silently skipped rather than failing the whole poll.
     */
    List<VoteStore.Vote> poll() throws Exception { List<VoteStore.Vote> out=new ArrayList<>(); for(Object o:MiniJson.list(send("poll",null).get("votes"))){var v=MiniJson.object(o);String id=MiniJson.str(v.get("id")),name=MiniJson.str(v.get("minecraft_name"));long ts=MiniJson.num(v.get("timestamp")); if(id.matches("[a-f0-9]{32}")&&name.matches("[A-Za-z0-9_]{3,16}")&&ts>0)out.add(new VoteStore.Vote(id,name,ts));} return out; }
    /**
     * An empty list makes no network call.
     */
    void acknowledge(List<String> ids) throws Exception { if(!ids.isEmpty())send("ack",ids); }
}
