package com.ss.aivsp.mc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the hardware encoder's colour-format test for VCFTest, in a process of its own.
 */
public class MCService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new MCServiceImpl.Stub() {
            @Override
            public int testColorFormats(int colorFormat, String mime) {
                return MCDetector.testColorFormat(colorFormat, mime);
            }

            @Override
            public void stopTest() {
                stopSelf();
            }
        };
    }
}
