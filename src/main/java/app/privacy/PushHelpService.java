/*
 * Subclasses the imported HelpService without adding or overriding anything.
 */
package app.privacy;

import com.xiaomi.mipush.sdk.help.HelpService;

public class PushHelpService extends HelpService {
}
