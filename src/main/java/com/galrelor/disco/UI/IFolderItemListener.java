/*
 * Callbacks reporting a clicked file or a file that cannot be read.
 */
package com.galrelor.disco.UI;

import java.io.File;

public interface IFolderItemListener {
   void OnFileClicked(File file);
   void OnCannotFileRead(File file);
}
