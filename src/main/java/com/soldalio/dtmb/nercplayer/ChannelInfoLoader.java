/*
 * Loads the tuner's channel list on a background thread and passes it to a ServiceListCallback on
 * the UI thread. doInBackground opens the CIPL container for "sessionA" and reads the "nservice"
 * count. For each index it queries "service i" and "programpresent i" and builds one ChannelInfo
 * per usable row. setListener must be called before the task finishes, because onPostExecute calls
 * the listener without a check.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplSession;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ChannelInfoLoader  extends AsyncTask<Void, Void, Void> {

    private final String sessionName = "sessionA";
    private CiplContainer container;
    private Cipl cipl;
    private CiplSession session;
    private Context context;
    private AppSettings helper = null;
    private GregorianCalendar lastUpdate = null;
    /**
     * Starts at 0 and keeps its previous value when the session has no "nservice", so the first
     * run with no count builds an empty list.
     */
    private int serviceCount;
    private ArrayList services = null;
    private ServiceListCallback listener;

    public ChannelInfoLoader(Context context){
        this.context = context;
    }

    private void initSession(){
        container = CiplContainer.getCiplContainerInstance(context,sessionName);

        cipl = container.getCiplMgr();
        session = container.getCiplSession();

    }
    @Override
    protected Void doInBackground(Void... voids) {
        initSession();
        loadServices();
        return null;
    }

    public void loadServices() {
        // Clearing empties in place any list already handed to the listener before a new list
        // replaces it.
        if (services != null)
        {
            services.clear();
        }
        services = new ArrayList<ChannelInfo>();

        try
        {
            // Any exception from the lookup is printed and swallowed, leaving serviceCount as it
            // was.
            if (session != null && session.getValue("nservice") != null)
                serviceCount = session.getValue("nservice");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        for (int i =0;i<serviceCount; ++i)
        {
            CSplitBlob sb = session.show("service " + i);
            if (sb == null) continue;
            // Row 0 holds the service: column 0 id, 1 channel number, 2 name, 4 constellation
            // string, 7 CA id.
            String chLstChannelNo = sb.getItem(0, 1);
            String chLstConstStr = sb.getItem(0, 4);
            if (chLstConstStr == null || chLstConstStr.isEmpty())
            {
                Log.i("UpdataCurrentEnvInfo", "chLstConstStr is NULL, " + sb.getRow(0));
                continue;
            }
            // Takes the third '/'-separated field as the audio bitrate, e.g. "a/b/c" gives "c";
            // the string needs at least three fields.
            String glAudBitrate = chLstConstStr.split("/")[2];
            ChannelInfo service = new ChannelInfo();
            service.channelId = sb.getItem(0, 0);
            service.number = chLstChannelNo;
            service.lcn = chLstChannelNo;
            service.name = sb.getItem(0, 2);
            service.constellation = chLstConstStr;
            service.audioBitrate = glAudBitrate;
            try
            {
                if (sb.getItem(0, 7) != null)
                {
                    service.caId = sb.getItem(0, 7);
                }
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
            // The service is added before the program lookup, so a missing "programpresent" blob
            // keeps the service but leaves its program fields unset.
            services.add(service);

            CSplitBlob spresent = session.show("programpresent " + i);
            if (spresent == null) continue;
            int nRows = spresent.getNumberRows();
            if (0 < nRows)
            {
                String chLstProgramTitle = spresent.getItem(0, 0);
                String chLstTime = spresent.getItem(0, 2);
                String chLstDuration = spresent.getItem(0, 3);
                service.programTitle = chLstProgramTitle;
                // Characters 11 to 18 are taken, which for a "yyyy-MM-dd HH:mm:ss" layout is the
                // HH:mm:ss part; end time comes from column 3 and start time from column 2.
                service.endTime = chLstDuration.substring(11, 19);
                service.startTime = chLstTime.substring(11, 19);
            }
        }
    }

    public void setListener(ServiceListCallback listener) {
        this.listener = listener;
    }
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground and hands over the list built there.
        listener.onServicesLoaded(services);
    }


}
