// Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content), used on the desktop run/test classpath only.
// The client only counts the handlers Registry.forSuffix answers.
package javax.microedition.content;

public interface ContentHandler {
}
