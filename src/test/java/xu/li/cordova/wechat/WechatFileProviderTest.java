/*
 * Checks, under Robolectric, that a file written into the app cache is handed out as a content URI
 * under the given file-provider authority and reads back byte for byte through the content
 * resolver.
 */
package xu.li.cordova.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatFileProviderTest {
  private static final String AUTHORITY = "com.android.ysq.canzhuoyuding.wechat.fileprovider";

  @Test
  public void sharesCacheFilesThroughContentUris() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File file = new File(context.getCacheDir(), "share/image.txt");
    // The share subdirectory may not exist yet, and the write below fails without it.
    file.getParentFile().mkdirs();
    byte[] bytes = "shared with WeChat".getBytes(StandardCharsets.UTF_8);
    Files.write(file.toPath(), bytes);

    // getUriForFile throws if the file lies outside the paths configured for this authority's
    // provider.
    Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
    assertEquals("content", uri.getScheme());
    assertEquals(AUTHORITY, uri.getAuthority());
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      // Matching bytes show the URI resolves back to the same cached file.
      assertArrayEquals(bytes, in.readAllBytes());
    }
  }
}
