/*
 * One-method callback through which callers supply a window icon image.
 */
package misc;

import java.awt.Image;

public interface OwnFrame {
  Image getIcon();
}
