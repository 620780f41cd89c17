// Stand-in for PDFView's OnLoadCompleteListener (the PDFView library isn't served here).
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
