package com.ss.aivsp;

import java.util.LinkedList;

/**
 * The QoS nodes of a liver, the liver first, made by the native core for AIVSPer.getQosGlean.
 */
public class QosGlean {
    private final long mHandle;
    private final LinkedList<QosNode> mQosInfos = new LinkedList<QosNode>();

    QosGlean(long handle) {
        mHandle = handle;
        glean();
    }

    /**
     * Reads the core's nodes again.
     */
    public void glean() {
        mQosInfos.clear();
        for (QosNode node = _getHead(mHandle); node != null; node = node.getNext()) {
            mQosInfos.add(node);
        }
    }

    public LinkedList<QosNode> getQosInfos() {
        return mQosInfos;
    }

    private final static native QosNode _getHead(long handle);
}
