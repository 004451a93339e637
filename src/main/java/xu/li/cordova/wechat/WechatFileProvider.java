/*
 * Empty FileProvider subclass that gives this package its own provider class.
 */
package xu.li.cordova.wechat;

import androidx.core.content.FileProvider;

public class WechatFileProvider extends FileProvider {
}
