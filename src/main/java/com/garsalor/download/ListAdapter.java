/*
 * Feeds a list of DownloadStatus entries into a RecyclerView, one row per entry. Each row shows a
 * shortened file name, a status line, a tinted progress bar and an icon picked by the entry's
 * status code. Progress is the sum of the first DOWNLOAD_PARTS chunk counts over the total size,
 * and in the downloading state a remaining time is estimated from per-part speed samples. add and
 * remove change the same list the adapter was built with and notify the RecyclerView. Clicks and
 * long clicks on a row are forwarded, with the row's adapter position, to listeners set through
 * the two setters.
 */
package com.garsalor.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder > {

    /**
     * Names longer than this are cut to their first 40 characters plus "...", so a shown name is
     * at most 43 characters long.
     */
    private static final int MAX_TEXTVIEW_LENGHT = 40;
    /**
     * How many entries of getChunkProgress() are summed per row. It must not exceed that array's
     * length, or binding throws.
     */
    private int DOWNLOAD_PARTS;

    /**
     * Kept by reference: add, remove and getList all work on this same list, so a caller who
     * changes it directly must notify the adapter itself.
     */
    private List<DownloadStatus> pList;
    private boolean enabled;
    private Context context;


    /**
     * Both stay null until the matching setter runs; ViewHolder checks for null before forwarding.
     */
    OnItemClickListener mItemClickListener;
    OnLongClickListener mItemLongClickListener;



    public ListAdapter(List<DownloadStatus> pList, Context context, boolean enabled, int DOWNLOAD_PARTS) {
        this.pList = pList;
        this.enabled = enabled;
        this.context = context;
        this.DOWNLOAD_PARTS = DOWNLOAD_PARTS;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listelement, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        DownloadStatus downloadStatus = pList.get(position);
        String gotFileName = Utils.improveTitleString(downloadStatus.getFileName());
        String completedDate;
        long downloadedSize = 0;
        // Shown only when the division below throws, that is when the total size is zero;
        // otherwise it is overwritten.
        int progress = 10;

        if (gotFileName.length() > MAX_TEXTVIEW_LENGHT) {
            holder.tName.setText(gotFileName.substring(0, MAX_TEXTVIEW_LENGHT)+"...");
        } else {
            holder.tName.setText(gotFileName);
        }

        // Only the first DOWNLOAD_PARTS chunk counts are summed, whatever the entry's own part
        // count is.
        for(int i = 0; i < DOWNLOAD_PARTS; i++)
            downloadedSize = downloadedSize + downloadStatus.getChunkProgress()[i];

        try {
            // Multiplying by 100 before dividing keeps integer precision: 512 of 2048 bytes gives
            // 51200 / 2048 = 25, while dividing first would give 0. A zero total throws
            // ArithmeticException and progress keeps its default of 10.
            progress = (int) (downloadedSize * 100L / downloadStatus.getTotalSize());
        } catch (ArithmeticException arithmeticException) {
            arithmeticException.printStackTrace();
        }

        // Holders are recycled, so spinner mode and the accent tint are reset here; without this a
        // row last bound as processing or joining would keep spinning, and a paused or failed tint
        // would carry over. Processing and downloading rely on this accent tint.
        holder.mProgress.setIndeterminate(false);

        holder.mProgress.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.colorAccent),
                android.graphics.PorterDuff.Mode.SRC_IN
        );


        // Any code outside -1 to 4 sets no text or icon, so a recycled row keeps what an earlier
        // binding left.
        switch (downloadStatus.getStatus()) {
            case -1: // processing
                holder.tDesc.setText(context.getString(R.string.status_processing) + "...");
                holder.tDesc.setTextColor(Color.BLUE);
                holder.mProgress.setIndeterminate(true);
                holder.mImageview.setImageResource(R.drawable.ic_autorenew_24dp);
                break;
            case 1: // paused
                String sPaused = context.getString(R.string.status_paused);

                holder.tDesc.setText( progress + "%, "+ sPaused + ", " +
                        Utils.byteSizeToDimensionedString(downloadedSize, context) + "/" +
                        Utils.byteSizeToDimensionedString(downloadStatus.getTotalSize(), context));
                holder.tDesc.setTextColor(ContextCompat.getColor(context, R.color.dark_yellow));
                holder.mProgress.setProgress(progress);

                holder.mProgress.getProgressDrawable().setColorFilter(
                        ContextCompat.getColor(context, R.color.dark_yellow),
                        android.graphics.PorterDuff.Mode.SRC_IN
                );

                holder.mImageview.setImageResource(R.drawable.ic_pause_24dp);
                break;
            case 3: // failed
                // An error code of -1 means no specific code, so the generic error text is shown
                // instead of Utils.errCodeToString.
                String sError = downloadStatus.getErrorCode() != -1 ? Utils.errCodeToString(downloadStatus.getErrorCode(), context) :
                        context.getString(R.string.status_error);

                holder.tDesc.setText(sError + ", " + Utils.byteSizeToDimensionedString(downloadedSize, context) +
                        "/" + Utils.byteSizeToDimensionedString(downloadStatus.getTotalSize(), context));

                holder.tDesc.setTextColor(Color.RED);
                holder.mProgress.getProgressDrawable().setColorFilter(
                                ContextCompat.getColor(context, R.color.donotrate_color),
                                android.graphics.PorterDuff.Mode.SRC_IN
                );
                // The failed bar is drawn full, in the failure tint, whatever was downloaded.
                holder.mProgress.setProgress(100);
                holder.mImageview.setImageResource(R.drawable.ic_error_24dp);
                break;
            case 4: // completed
                String sCompleted = context.getString(R.string.status_completed);
                completedDate = Utils.convertDate(downloadStatus.getCompletedTime(), "yyyy/MM/dd HH:mm");

                // The completed line shows 100% and the total size, not the summed chunks.
                holder.tDesc.setText(100 + "%, " +
                        Utils.byteSizeToDimensionedString(downloadStatus.getTotalSize(), context)+
                        ", ~" + completedDate);

                holder.tDesc.setTextColor(Color.rgb(0,180,0));
                holder.mProgress.setProgress(100);
                holder.mProgress.getProgressDrawable().setColorFilter(
                        Color.rgb(0, 180, 0),
                        PorterDuff.Mode.SRC_IN
                );

                holder.mImageview.setImageResource(R.drawable.ic_check_circle_24dp);
                break;
            case 0: // downloading
                String sDownloading = context.getString(R.string.status_downloading);

                long averageSpeed = 0; //sum of the part speeds when the download is split in parts
                long speed = 0;         //this is used if there's just 1 download part
                long remainingTime = 0;

                // Each part's rate is getSpeed() * 1000 / (getTime() + 1); the + 1 keeps the
                // divisor non-zero, e.g. 2048 and 999 give 2048000 / 1000 = 2048. Rates of all
                // parts are added when the entry supports ranges, otherwise only the first sample
                // is used; with no samples both stay 0.
                if(downloadStatus.getSpeeds() != null) {
                    if (downloadStatus.supporstRange()) {
                        // This loop uses the entry's own part count, so getSpeeds() must hold at
                        // least that many samples.
                        for (int i = 0; i < downloadStatus.getDOWNLOAD_PARTS(); i++) {
                            try {
                                averageSpeed = averageSpeed + (downloadStatus.getSpeeds()[i].getSpeed() * 1000) /
                                        (downloadStatus.getSpeeds()[i].getTime() + 1L);
                            } catch (ArithmeticException arithmeticException) {
                                arithmeticException.printStackTrace();
                            }
                        }
                    }

                    else {
                        try {
                            speed =  (downloadStatus.getSpeeds()[0].getSpeed() * 1000) /
                                    (downloadStatus.getSpeeds()[0].getTime() + 1L);
                        } catch (ArithmeticException arithmeticException) {
                            speed = 0;
                            arithmeticException.printStackTrace();
                        }

                    }
                }

                // Remaining time is the bytes left divided by the rate, in whole units: 8000 bytes
                // left at 2048 gives 3. With both rates at zero, -1 is passed on to
                // Utils.secondToTime.
                if(averageSpeed > 0)
                    remainingTime = (downloadStatus.getTotalSize() - downloadedSize) / averageSpeed;
                else if(speed > 0)
                    remainingTime = (downloadStatus.getTotalSize() - downloadedSize) / speed;
                else
                    remainingTime = -1;

                String remaining = Utils.secondToTime(remainingTime, context);
                // An empty or single-space result is shown as "1s".
                if(remaining.equals("") || remaining.equals(" "))
                    remaining = "1s";

                holder.tDesc.setText(progress + "%, " + sDownloading + ", " + Utils.byteSizeToDimensionedString(downloadedSize, context) +
                                "/" + Utils.byteSizeToDimensionedString(downloadStatus.getTotalSize(), context) + ", ~" +
                                remaining);

                holder.tDesc.setTextColor(Color.BLUE);
                holder.mProgress.setProgress(progress);
                holder.mImageview.setImageResource(R.drawable.ic_file_download_24dp);
                break;
            case 2: // joining
                String sJoining = context.getString(R.string.status_joining);
                holder.tDesc.setText(progress + "%, " + sJoining + ", " + Utils.byteSizeToDimensionedString(
                                downloadedSize, context) + "/" + Utils.byteSizeToDimensionedString(
                                downloadStatus.getTotalSize(), context));

                holder.tDesc.setTextColor(Color.MAGENTA);
                holder.mProgress.getProgressDrawable().setColorFilter(
                        Color.MAGENTA,
                        PorterDuff.Mode.SRC_IN
                );
                // Joining shows a spinner and does not set a progress value.
                holder.mProgress.setIndeterminate(true);
                holder.mImageview.setImageResource(R.drawable.ic_check_24dp);
                break;

        }

    }

    @Override
    public int getItemCount() {
        return pList.size();
    }

    /**
     * pos must lie between 0 and the list size, or List.add throws before any notify. Returns the
     * same list the adapter holds.
     */
    public List<DownloadStatus> add(DownloadStatus s, int pos) {
        pList.add(pos, s);
        notifyItemInserted(pos);
        return pList;
    }

    /**
     * Removes by index; a pos out of range throws before notifyItemRemoved runs.
     */
    public List<DownloadStatus> remove(int pos) {
        pList.remove(pos);
        notifyItemRemoved(pos);
        return pList;
    }

    public List<DownloadStatus> getList() {
        return pList;
    }

    public void SetOnItemClickListener(final ListAdapter.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public void SetOnLongItemClickListener(final ListAdapter.OnLongClickListener mItemLongClickListener) {
        this.mItemLongClickListener = mItemLongClickListener;
    }

    /**
     * Looks up its views once and registers itself as the row's click and long-click handler, so
     * each click reaches whichever listener the adapter holds at that moment.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        public ImageView mImageview;
        public CheckBox checkBox;
        public TextView tName, tDesc;
        public ProgressBar mProgress;

        public ViewHolder(View v) {
            super(v);
            mImageview = v.findViewById(R.id.imageView);
            tName = v.findViewById(R.id.tName);
            mProgress = v.findViewById(R.id.mProgress);
            tDesc = v.findViewById(R.id.tDescription);
            checkBox = v.findViewById(R.id.checkBox);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {

            if(mItemClickListener != null)
                mItemClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if(mItemLongClickListener != null)
                mItemLongClickListener.onItemLongClick(view, getAdapterPosition());
            // Returning true consumes the long press even with no listener set, so no plain click
            // follows it.
            return true;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
