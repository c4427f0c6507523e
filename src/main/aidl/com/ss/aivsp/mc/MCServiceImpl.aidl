package com.ss.aivsp.mc;

/** What VCFTest asks of MCService, which runs the colour-format test in a process of its own. */
interface MCServiceImpl {
    int testColorFormats(int colorFormat, String mime);
    void stopTest();
}
