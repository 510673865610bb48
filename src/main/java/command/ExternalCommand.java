package command;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;

import engine.EngineCore;
import trigger.Trigger;

/**
 * The script's &lt;ExternalCommands&gt;: Triggers keyed by their action, run by name from the
 * wallpaper (a click, for example).
 */
public class ExternalCommand {
    private final EngineCore engine;
    private final HashMap<String, ArrayList<Trigger>> triggers = new HashMap<>();

    public ExternalCommand(EngineCore engine) {
        this.engine = engine;
    }

    public boolean parse(XmlPullParser parser, String tag) {
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "Trigger".equalsIgnoreCase(parser.getName())) {
                    Trigger trigger = new Trigger(engine);
                    if (trigger.parse(parser, "Trigger") && trigger.action != null) {
                        ArrayList<Trigger> list = triggers.get(trigger.action);
                        if (list == null) {
                            list = new ArrayList<>();
                            triggers.put(trigger.action, list);
                        }
                        list.add(trigger);
                    }
                } else if (event == XmlPullParser.END_TAG && tag.equalsIgnoreCase(parser.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** Returns false when the script has no trigger for the action. */
    public boolean execute(String action) {
        ArrayList<Trigger> list = triggers.get(action);
        if (list == null) {
            return false;
        }
        for (Trigger trigger : list) {
            trigger.fire();
        }
        return true;
    }
}
