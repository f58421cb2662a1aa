/*
 * Provides one process-wide instance over a private SharedPreferences store named
 * ModemStatsService. The store holds the last DSDS settings report time and a comma-separated list
 * of integer tcpdump tokens. setContext must be called first; until then reads return 0 or null
 * and writes do nothing. The token methods read the stored string, parse it into a list, change
 * the list, and write the whole string back with a synchronous commit only when something changed.
 */
package com.motorola.bach.modemstats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ModemStatsPreferences {
    private static ModemStatsPreferences mInstance = null;
    private Context mContext = null;
    private SharedPreferences mCommonPref = null;

    private ModemStatsPreferences()
    {
    }

    /**
     * Only the first context is kept, and later calls are ignored. The store is opened at that
     * moment.
     */
    public void setContext(Context context)
    {
        if(mContext == null)
        {
            mContext = context;
            mCommonPref = mContext.getSharedPreferences("ModemStatsService",
                   Context.MODE_PRIVATE);
        }
    }

    public static ModemStatsPreferences getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new ModemStatsPreferences();
        }
        return mInstance;
    }

    public long lastDSDSSettingsReportTime()
    {
        if (mCommonPref != null)
        {
            // Returns 0 when nothing was ever stored, as well as when there is no store.
            return mCommonPref.getLong("DSDSSettingsReportTime", 0);
        }
        return 0;
    }

    public void updateDSDSSettingsReportTime()
    {
        if (mCommonPref != null) {
            SharedPreferences.Editor editor = mCommonPref.edit();
            // Wall-clock milliseconds, so the stored value can be compared with
            // System.currentTimeMillis.
            long time = System.currentTimeMillis();
            editor.putLong("DSDSSettingsReportTime", time);
            editor.commit();
        }
    }

    public int[] getTcpdumpTokens()
    {
        if(mCommonPref != null)
        {
            String tokens = mCommonPref.getString("DataStallTcpdumpTokens", "");
            if(!TextUtils.isEmpty(tokens))
            {
                // Splitting on runs of commas skips empty entries between them, so "3,,5" gives
                // [3, 5].
                String delims = "[,]+";
                String[] arrays = tokens.split(delims);
                if(arrays != null && arrays.length > 0)
                {
                    int size = arrays.length;
                    int[] ret = new int[size];
                    for(int i = 0; i < size; i++)
                    {
                        try
                        {
                            ret[i] = Integer.parseInt(arrays[i]);
                        }
                        catch (NumberFormatException e)
                        {
                            // An entry that is not an integer becomes -1 instead of aborting the
                            // whole read.
                            ret[i] = -1;
                        }
                    }
                    return ret;
                }
            }
        }
        return null;
    }

    public void addTcpdumpToken(int token)
    {
        if(mCommonPref != null)
        {
            List<Integer> list = new ArrayList<Integer>();
            String tokens = mCommonPref.getString("DataStallTcpdumpTokens", "");
            if(!TextUtils.isEmpty(tokens))
            {
                String delims = "[,]+";
                String[] arrays = tokens.split(delims);
                if(arrays != null)
                {
                    int size = arrays.length;
                    for(int i = 0; i < size; i++)
                    {
                        // Entries equal to -1 are dropped here, so they vanish from the store
                        // whenever it is rewritten.
                        Integer pid = Integer.valueOf(arrays[i]);
                        if(pid != -1)
                        {
                            list.add(pid);
                        }
                    }
                }
            }

            int i;
            // Linear search comparing values after unboxing. A token that is already present
            // leaves the store unchanged.
            for(i = 0; i < list.size(); i++)
            {
                Integer pid = list.get(i);
                if(pid == token)
                {
                    break;
                }
            }
            if(i == list.size())
            {
                // The new token is appended at the end and the string is rebuilt, so stored "4,7"
                // plus 9 becomes "4,7,9".
                list.add(token);

                boolean bFirst = true;
                StringBuilder sb = new StringBuilder();

                for(i = 0; i < list.size(); i++)
                {
                    if(!bFirst)
                    {
                        sb.append(",");
                    }
                    Integer pid = list.get(i);
                    sb.append(pid.toString());
                    bFirst = false;
                }

                SharedPreferences.Editor editor = mCommonPref.edit();
                editor.putString("DataStallTcpdumpTokens", sb.toString());
                editor.commit();
            }
        }
    }

    public void removeTcpdumpToken(int token)
    {
        if(mCommonPref != null)
        {
            List<Integer> list = new ArrayList<Integer>();
            String tokens = mCommonPref.getString("DataStallTcpdumpTokens", "");
            if(!TextUtils.isEmpty(tokens))
            {
                String delims = "[,]+";
                String[] arrays = tokens.split(delims);
                if(arrays != null)
                {
                    int size = arrays.length;
                    for(int i = 0; i < size; i++)
                    {
                        Integer pid = Integer.valueOf(arrays[i]);
                        if(pid != -1)
                        {
                            list.add(pid);
                        }
                    }
                }
            }

            int i;
            for(i = 0; i < list.size(); i++)
            {
                Integer pid = list.get(i);
                if(pid == token)
                {
                    break;
                }
            }
            // list.remove(i) takes an int, so it removes by index, not by value. Stored "4,7,9"
            // minus 7 becomes "4,9". Removing the last token stores an empty string, which
            // getTcpdumpTokens reads as null.
            if(i < list.size())
            {
                list.remove(i);

                boolean bFirst = true;
                StringBuilder sb = new StringBuilder();

                for(i = 0; i < list.size(); i++)
                {
                    if(!bFirst)
                    {
                        sb.append(",");
                    }
                    Integer pid = list.get(i);
                    sb.append(pid.toString());
                    bFirst = false;
                }

                SharedPreferences.Editor editor = mCommonPref.edit();
                editor.putString("DataStallTcpdumpTokens", sb.toString());
                editor.commit();
            }
        }
    }

}
