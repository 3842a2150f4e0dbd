package obladex;

/** What the host program offers a motor controller plugin. */
public interface PluginMethods {
}
