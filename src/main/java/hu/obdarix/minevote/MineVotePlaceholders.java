/*
 * Exposes vote-party progress and per-player vote figures as PlaceholderAPI placeholders under the
 * "minevote" identifier, reading the party counter and goal from the plugin's store on every
 * request; persist() returning true keeps the expansion registered across PlaceholderAPI reloads.
 */
package hu.obdarix.minevote;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class MineVotePlaceholders extends PlaceholderExpansion {
    private final MineVotePlugin plugin; MineVotePlaceholders(MineVotePlugin plugin){this.plugin=plugin;}
    @Override public String getIdentifier(){return "minevote";}
    @Override public String getAuthor(){return "ObdaRix";}
    @Override public String getVersion(){return plugin.getDescription().getVersion();}
    @Override public boolean persist(){return true;}
    @Override public String onRequest(OfflinePlayer player,String params){
        int votes=plugin.store().partyCount(); int goal=plugin.store().partyGoal();
        return switch(params.toLowerCase(Locale.ROOT)){
            case "voteparty_szavazatok"->String.valueOf(votes);
            case "voteparty_cel"->String.valueOf(goal);
            case "voteparty_hatravan"->String.valueOf(Math.max(0,goal-votes));
            // Integer percentage with the goal floored at 1 so a zero goal cannot divide by zero,
            // then capped at 100: 45 votes of 60 gives 4500/60 = 75.
            case "voteparty_szazalek"->String.valueOf(Math.min(100,100*votes/Math.max(1,goal)));
            // A null player or name yields 0 without querying the cache.
            case "streak"->String.valueOf(player!=null&&player.getName()!=null?plugin.store().cached(player.getName()).streak():0);
            // Unrecognised params return null, which PlaceholderAPI treats as an unknown
            // placeholder and leaves as written.
            case "osszszavazat"->String.valueOf(player!=null&&player.getName()!=null?plugin.store().cached(player.getName()).total():0); default->null;
        };
    }
}
