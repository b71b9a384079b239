/*
 * Sorts the samples of the selected datalog, which BtApp holds as parallel lists, into a 24 by 8
 * grid of rpm and throttle bins, averages the air/fuel values in each bin and shows the result as
 * a table. Each onResume runs processDatalog, which queues the binning and averaging on the
 * single-thread executor. When that work ends, it posts a main-thread Runnable that rebuilds the
 * TableLayout. getRpmIndex and getTpsIndex map a reading to its bin, and processTableCell styles
 * each cell. The grid fields are shared by the worker thread and the main-thread table build, and
 * processDoneFlag carries the outcome between them.
 */
package com.calmevex.tuneboss.speedboss;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatalogToTableProcessActivity extends BaseCompatActivity {

    /**
     * Written by the worker and read by the posted UI Runnable, which shows either the table or a
     * failure message.
     */
    boolean processDoneFlag = false;
    Context context;
    String TAG = "DatalogToTableProcessActivity";
    TableLayout tblayout;
    /**
     * Upper bounds of the rpm bins, one per grid row; onCreate replaces this array with 24
     * ascending values.
     */
    Integer[] rpmArrayRef = new Integer[24];
    Integer[] tpsArrayRef = new Integer[8];
    /**
     * Raw AFR samples per bin, indexed [rpm bin][tps bin]; onCreate fills every slot with an empty
     * list before any run.
     */
    List<Float> afr2DarrayRef[][] = new List[24][8];
    /**
     * Mean of each bin's list, or NaN when the bin got no samples, because 0f/0 yields NaN.
     */
    Float afr2DarrayRefAverage[][] = new Float[24][8];
    TextView tv;
    /** One worker for every run, so a rerun on resume waits for the run before it. */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datalog_to_table);

        // Gives access to the datalog lists, their stats and the selected file name that the
        // worker and the UI step read.
        mBtApp = ((BtApp) getApplicationContext());
        tv = findViewById(R.id.textView);

        context = this;

        // The bins must stay ascending, because getRpmIndex assigns a value to the first bound it
        // does not exceed.
        rpmArrayRef = new Integer[]{
                0,1000,1500,2000,2500,
                3000,3500,4000,4500,5000,
                5500,6000,6500,7000,7500,
                8000,8500,9000,9500,10000,
                10500,11000,11500,12000
        };

        // Eight throttle bounds, one per grid column and header cell; the grid's second dimension
        // must match this length.
        tpsArrayRef = new Integer[]{2,5,10,20,30,50,70,90};

        for(int i=0; i < afr2DarrayRef.length; i++) {
            for(int j=0; j<afr2DarrayRef[i].length; j++) {
                afr2DarrayRef[i][j] = new ArrayList<Float>();
                afr2DarrayRefAverage[i][j] = 0.0f;
            }
        }

        tblayout = findViewById(R.id.afr_table);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the table each time the screen returns, so newer datalog data is picked up.
        processDatalog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a queued or running job finish, but the executor accepts no new tasks.
        executor.shutdown();
    }

    /**
     * Resets the flag, queues one job that bins, averages and logs the data, then hands display to
     * the main thread.
     */
    private void processDatalog() {
        // Views may only be touched on the main thread, so the worker posts its UI step through
        // this handler.
        Handler handler = new Handler(Looper.getMainLooper());

        processDoneFlag = false;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Background work here
                    Log.d(TAG, "mBtApp.rpmValDvc "+mBtApp.rpmValDvc.size());
                    Log.d(TAG, "mBtApp.rpmValDvc(100) "+(mBtApp.rpmValDvc.size() > 100 ? mBtApp.rpmValDvc.get(100) : null));
                    Log.d(TAG, "mBtApp.tpsValMax "+mBtApp.tpsValMax);
                    Log.d(TAG, "mBtApp.afrValMin "+mBtApp.afrValMin);
                    // A rerun on resume starts from empty bins.
                    for(int i=0; i < afr2DarrayRef.length; i++) {
                        for(int j=0; j<afr2DarrayRef[i].length; j++) {
                            afr2DarrayRef[i][j].clear();
                        }
                    }
                    // Sample i is read at index i of the rpm, tps, afr and throttle-state lists.
                    // If any of those lists is shorter, the exception is caught, the flag stays
                    // false and the failure text is shown.
                    for (int i = 0; i < mBtApp.rpmValDvc.size(); i++) {
                        Integer rpmVal = mBtApp.rpmValDvc.get(i);
                        Integer tpsVal = mBtApp.tpsValDvc.get(i);
                        Float afrVal = mBtApp.afrValDvc.get(i);

                        int rpmIdx = getRpmIndex(rpmVal);
                        int tpsIdx = getTpsIndex(tpsVal);

                        // Only samples whose low four throttle-state bits are all zero are kept.
                        // For example, 0x10 is kept and 0x01 is skipped.
                        int throttleState_bits = mBtApp.throttleStateValDvc.get(i);
                        if( (throttleState_bits & 0x0F) == 0x00) {
                            // not set
                            setAfrArrayValue(rpmIdx, tpsIdx, afrVal);
                        }
                    }

                    // Averages every bin. For example, samples 14.2 and 14.8 give 29.0/2 = 14.5,
                    // and an empty bin gives NaN.
                    for(int i=0; i < afr2DarrayRef.length; i++) {
                        for(int j=0; j<afr2DarrayRef[i].length; j++) {
                            float sum = 0;
                            for (int k=0; k<afr2DarrayRef[i][j].size(); k++) {
                                Float afr = afr2DarrayRef[i][j].get(k);
                                sum = sum + afr;
                            }

                            float avg = sum/(afr2DarrayRef[i][j].size());
                            afr2DarrayRefAverage[i][j] = avg;

                        }
                    }

                    // Logs each rpm row as space-separated averages, with empty bins written as
                    // "0".
                    for(int i=0; i < afr2DarrayRefAverage.length; i++) {
                        String line = "";
                        for (int j = 0; j < afr2DarrayRefAverage[i].length; j++) {
                            if( !(Float.isNaN(afr2DarrayRefAverage[i][j])) )
                                line = line + String.format("%.01f",afr2DarrayRefAverage[i][j]) + " ";
                            else
                                line = line + "0 ";


                        }
                        Log.d(TAG, line);
                    }
                    // Reached only when no exception was thrown, so the UI step can trust the
                    // averages.
                    processDoneFlag = true;
                }
                catch (Exception e) {
                    // On failure the flag stays false, and the UI step below still runs and
                    // reports the failure.
                    e.printStackTrace();
                }

                // Update UI on the main thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!processDoneFlag) {
                            tv.setText("AFR Table could not be built for datalog file : "+mBtApp.selectedDatalogFileName1+"\n");
                            return;
                        }
                        tv.setText("AFR Table for datalog file : "+mBtApp.selectedDatalogFileName1+"\n");
                        // A rerun on resume replaces the table shown before.
                        tblayout.removeAllViews();

                        // header row
                        TableRow tbrow = new TableRow(context);
                        TextView t0 = new TextView(context);
                        // The corner cell, followed by one header cell per throttle bound.
                        processTableCell(t0, "R\\L");
                        tbrow.addView(t0);
                        for(int i=0; i<tpsArrayRef.length; i++) {
                            TextView t1 = new TextView(context);
                            processTableCell(t1, tpsArrayRef[i].toString());
                            tbrow.addView(t1);
                        }
                        tblayout.addView(tbrow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                        for(int i=0; i < afr2DarrayRefAverage.length; i++) {
                            tbrow = new TableRow(context);
                            // A row holds nine cells of weight 1 each (the rpm label and eight
                            // averages), so with a sum of 9 the columns come out equal width.
                            tbrow.setWeightSum(9.0f);

                            TextView t2 = new TextView(context);
                            TextView t3 = new TextView(context);
                            TextView t4 = new TextView(context);
                            TextView t5 = new TextView(context);
                            TextView t6 = new TextView(context);
                            TextView t7 = new TextView(context);
                            TextView t8 = new TextView(context);
                            TextView t9 = new TextView(context);
                            TextView t10 = new TextView(context);
                            // Slot 0 is the rpm label; averages use slots j+1, which is 1 to 8 for
                            // the eight tps bins.
                            TextView[] dataColumnArray= {
                                    t2,t3,t4,t5,
                                    t6,t7,t8,t9,
                                    t10};
                            processTableCell(t2, rpmArrayRef[i].toString());
                            tbrow.addView(t2);

                            for(int j=0; j<afr2DarrayRefAverage[i].length; j++) {
                                if( !(Float.isNaN(afr2DarrayRefAverage[i][j])) ) {
                                    // Shows one decimal, so 14.5 appears as "14.5"; NaN bins fall
                                    // to the else branch and show "0.0".
                                    processTableCell(dataColumnArray[j+1], String.format("%.01f", afr2DarrayRefAverage[i][j]));
                                }
                                else {
                                    processTableCell(dataColumnArray[j+1], "0.0");
                                }

                                tbrow.addView(dataColumnArray[j+1]);
                            }

                            tblayout.addView(tbrow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }
                });
            }
        });
    }

    /**
     * The indices come from getRpmIndex and getTpsIndex, which keep them within the grid's 24 by 8
     * bounds.
     */
    private void setAfrArrayValue(int rpmIdx, int tpsIdx, Float afrVal) {
        afr2DarrayRef[rpmIdx][tpsIdx].add(afrVal);
    }

    /**
     * Returns the first bin whose bound is at least tps. Values of 2 or less go to bin 0, and 15
     * goes to bin 3 (above 10, at most 20). Anything above 70 goes to bin 7, so values past 90
     * share the last column.
     */
    private int getTpsIndex(Integer tps) {
        int tpsIndex = 0;

        // The `&` here is a non-short-circuit boolean AND, which gives the same result as `&&` for
        // these comparisons.
        if( (tps <= tpsArrayRef[0]) )
            tpsIndex = 0;
        else if( (tps > tpsArrayRef[0]) & (tps <= tpsArrayRef[1]) )
            tpsIndex = 1;
        else if( (tps > tpsArrayRef[1]) & (tps <= tpsArrayRef[2]) )
            tpsIndex = 2;
        else if( (tps > tpsArrayRef[2]) & (tps <= tpsArrayRef[3]) )
            tpsIndex = 3;
        else if( (tps > tpsArrayRef[3]) & (tps <= tpsArrayRef[4]) )
            tpsIndex = 4;
        else if( (tps > tpsArrayRef[4]) & (tps <= tpsArrayRef[5]) )
            tpsIndex = 5;
        else if( (tps > tpsArrayRef[5]) & (tps <= tpsArrayRef[6]) )
            tpsIndex = 6;
        else if( (tps > tpsArrayRef[6]) & (tps <= tpsArrayRef[7]) )
            tpsIndex = 7;
        else if( (tps > tpsArrayRef[7]) )
            tpsIndex = 7;

        return tpsIndex;
    }

    /**
     * Returns the first bin whose bound is at least rpm. For example, 0 or less maps to 0, 2300
     * maps to 4 (above 2000, at most 2500), and 12500 is clamped into the last row, 23.
     */
    private int getRpmIndex(Integer rpm) {
        int rpmIndex = 0;

        if( (rpm <= rpmArrayRef[0]) )
            rpmIndex = 0;
        else if( (rpm > rpmArrayRef[0]) & (rpm <= rpmArrayRef[1]) )
            rpmIndex = 1;
        else if( (rpm > rpmArrayRef[1]) & (rpm <= rpmArrayRef[2]) )
            rpmIndex = 2;
        else if( (rpm > rpmArrayRef[2]) & (rpm <= rpmArrayRef[3]) )
            rpmIndex = 3;
        else if( (rpm > rpmArrayRef[3]) & (rpm <= rpmArrayRef[4]) )
            rpmIndex = 4;
        else if( (rpm > rpmArrayRef[4]) & (rpm <= rpmArrayRef[5]) )
            rpmIndex = 5;
        else if( (rpm > rpmArrayRef[5]) & (rpm <= rpmArrayRef[6]) )
            rpmIndex = 6;
        else if( (rpm > rpmArrayRef[6]) & (rpm <= rpmArrayRef[7]) )
            rpmIndex = 7;
        else if( (rpm > rpmArrayRef[7]) & (rpm <= rpmArrayRef[8]) )
            rpmIndex = 8;
        else if( (rpm > rpmArrayRef[8]) & (rpm <= rpmArrayRef[9]) )
            rpmIndex = 9;
        else if( (rpm > rpmArrayRef[9]) & (rpm <= rpmArrayRef[10]) )
            rpmIndex = 10;
        else if( (rpm > rpmArrayRef[10]) & (rpm <= rpmArrayRef[11]) )
            rpmIndex = 11;
        else if( (rpm > rpmArrayRef[11]) & (rpm <= rpmArrayRef[12]) )
            rpmIndex = 12;
        else if( (rpm > rpmArrayRef[12]) & (rpm <= rpmArrayRef[13]) )
            rpmIndex = 13;
        else if( (rpm > rpmArrayRef[13]) & (rpm <= rpmArrayRef[14]) )
            rpmIndex = 14;
        else if( (rpm > rpmArrayRef[14]) & (rpm <= rpmArrayRef[15]) )
            rpmIndex = 15;
        else if( (rpm > rpmArrayRef[15]) & (rpm <= rpmArrayRef[16]) )
            rpmIndex = 16;
        else if( (rpm > rpmArrayRef[16]) & (rpm <= rpmArrayRef[17]) )
            rpmIndex = 17;
        else if( (rpm > rpmArrayRef[17]) & (rpm <= rpmArrayRef[18]) )
            rpmIndex = 18;
        else if( (rpm > rpmArrayRef[18]) & (rpm <= rpmArrayRef[19]) )
            rpmIndex = 19;
        else if( (rpm > rpmArrayRef[19]) & (rpm <= rpmArrayRef[20]) )
            rpmIndex = 20;
        else if( (rpm > rpmArrayRef[20]) & (rpm <= rpmArrayRef[21]) )
            rpmIndex = 21;
        else if( (rpm > rpmArrayRef[21]) & (rpm <= rpmArrayRef[22]) )
            rpmIndex = 22;
        else if( (rpm > rpmArrayRef[22]) & (rpm <= rpmArrayRef[23]) )
            rpmIndex = 23;
        else if( (rpm > rpmArrayRef[23]) )
            rpmIndex = 23;

        // Every branch yields a value from 0 to 23, so the caller can index the grid without
        // further checks.
        return rpmIndex;
    }

    /**
     * Shared styling for header and data cells: the text is right-aligned in an equal-width
     * column.
     */
    private void processTableCell(TextView cell, String cellValue) {
        cell.setText(cellValue);
        // A width of 0 with weight 1 makes the row divide its width by the weights rather than by
        // each cell's text length.
        cell.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
        cell.setGravity(Gravity.RIGHT);
    }
}
