/*
 * Fills Bridge's buffer pool from endpoint 0x82 using asynchronous UsbRequests, one per pool
 * buffer, created once when the thread starts. The thread parks on m_StartDataSync until
 * StartDump. It then drains requests left from the previous session, resets the pool and
 * repeatedly queues every empty buffer and waits for one completion, which it moves to Bridge's
 * ready list. StopDump and ExitDump reach the loop through two flags and monitors, waiting at most
 * 500 ms each; all requests are cancelled and closed when run ends.
 */
package com.soldalio.usbtuner;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

class TSDumpThread extends Thread{
    final Bridge bridge;

    TSDumpThread(Bridge bridge) {
        this.bridge = bridge;
    }

    private UsbRequest[] m_request;
    private boolean m_fExitDumpThread = false;
    /**
     * Starts true, so run parks until the first StartDump.
     */
    private boolean m_fStopDump = true;
    private Object m_StartDataSync = new Object();
    private Object m_StopDataSync = new Object();
    private Object m_ThreadExitSync = new Object();
    /**
     * Set at the start of each session so the first completed request goes back to the empty list
     * instead of the ready list.
     */
    private boolean m_fDropFrame = false;
    private int nDataCount = 0;
    private long lTick = System.currentTimeMillis();

    /**
     * Matches by reference, so null or any object outside the pool gives -1.
     */
    private int getBufferIndex(ByteBuffer target){
        for (int i = 0; i < bridge.m_DataBuffer.length; i++) {
            if(target == bridge.m_DataBuffer[i]){
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the exit flag, then wakes a parked thread or stops an active dump. It waits at most 500
     * ms for run() to close its requests and does not join the thread.
     */
    public void ExitDump(){
        m_fExitDumpThread = true;
        if(m_fStopDump){
            synchronized(m_StartDataSync){
                m_StartDataSync.notify();
            }
        } else{
            StopDump();
        }
        synchronized (m_ThreadExitSync){
            try {
                m_ThreadExitSync.wait(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is cleared and notify called under the same monitor run waits on, so a wakeup
     * cannot fall between run's check and its wait.
     */
    public void StartDump(){
        synchronized(m_StartDataSync){
            m_fStopDump = false;
            m_StartDataSync.notify();
        }
    }

    /**
     * Does nothing if already stopped. The wait ends either on the notify sent when the work loop
     * exits or after 500 ms.
     */
    public void StopDump(){
        if(!m_fStopDump) {
            m_fStopDump = true;
            synchronized (m_StopDataSync) {
                try {
                    m_StopDataSync.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        // create request array for read the TS Data
        final int MAX_REQUEST = 100;
        int nCount = 0;
        try {
            m_request = new UsbRequest[MAX_REQUEST];
            for(int i = 0; i < m_request.length; i++){
                m_request[i] = new UsbRequest();
                m_request[i].initialize(bridge.mConnection, bridge.mEP2);
                m_request[i].setClientData(bridge.m_DataBuffer[i]);
            }

            while(!m_fExitDumpThread){
                synchronized (m_StartDataSync){
                    if(m_fStopDump) {
                        m_StartDataSync.wait();
                    }
                }
                //Request wait to empty the previous Queued buffer.
                while (!m_fStopDump && nCount != 0 && !m_fExitDumpThread){
                    UsbRequest req = bridge.mConnection.requestWait();
                    if(req != null) {
                        if( getBufferIndex((ByteBuffer)req.getClientData()) != -1 ){
                            --nCount;
                        }
                    }
                }
                m_fDropFrame = true;
                bridge.ResetBufferState();

                // WorkLoop
                while(!m_fStopDump && !m_fExitDumpThread) {
                    // While the tuner is unlocked, the loop polls every 10 ms and queues nothing.
                    if(!bridge.mLockState){
                        Thread.sleep(10);
                        continue;
                    }
                    // reissue request as much as possible
                    while(!m_fStopDump && !bridge.m_EmptyList.isEmpty()) {
                        // get the first entry from the Empty RequestQueue
                        ByteBuffer buffer = (ByteBuffer) bridge.m_EmptyList.remove(0);
                        if (buffer != null) {
                            int nBufferIdx = getBufferIndex(buffer);
                            if(nBufferIdx != -1) {
                                // Each buffer is queued on its own request, because a UsbRequest
                                // can hold only one pending transfer.
                                m_request[nBufferIdx].queue(buffer, bridge.GetMaxBufferSize());
                                ++nCount;
                            }
                        }else {
                            break;
                        }
                    }
                    // wait for the queued request.
                    if(nCount != 0){
                        while(!m_fStopDump && !m_fExitDumpThread) {
                            UsbRequest req = null;
                            req = bridge.mConnection.requestWait();
                            if (req != null) {
                                Object ObjData = req.getClientData();
                                if(getBufferIndex((ByteBuffer)ObjData) != -1) {
                                    --nCount;

                                    if (m_fStopDump) {
                                        break;
                                    }
                                    if (m_fDropFrame) {
                                        // drop the buffer as cleanup.
                                        bridge.m_EmptyList.add(ObjData);
                                        m_fDropFrame = false;
                                        break;
                                    }

                                    //add the data into the ready list
                                    bridge.m_ReadyList.add(ObjData);
                                    nDataCount += ((ByteBuffer) ObjData).array().length;

                                    break;
                                }
                            }
                        }
                    } else {
                        Thread.sleep(10);
                    }
                }
                synchronized(m_StopDataSync){
                    m_StopDataSync.notify();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for(int i = 0; i < m_request.length; i++) {
            m_request[i].cancel();
            m_request[i].setClientData(null);
            m_request[i].close();
        }
        synchronized (m_ThreadExitSync) {
            m_ThreadExitSync.notify();
        }
    }
}
