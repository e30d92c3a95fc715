/*
 * Feeds a list of Record objects into a RecyclerView, one row per record with its name, date and
 * duration, and forwards taps on the row body, the quick-play button and the action button to a
 * single ItemClickListener along with the row's adapter position. The static playingRowIndex links
 * binding and row state: binding compares each position with it to style that row as playing, and
 * setState(true) writes the holder's position back into it.
 */
package voicerecorder.audiorecorder.soundrecorder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ben.QLog;

import java.util.List;

import voicerecorder.audiorecorder.soundrecorder.models.Record;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>  {

    private List<Record> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Position of the row drawn as playing, or -1 for none; being static it is shared by every
     * adapter instance, and being public other classes can read or set it.
     */
    public static int playingRowIndex=-1;
    private static int rowActiveIndex=-1;
    private Rect rect;

    // data is passed into the constructor
    MyRecyclerViewAdapter(Context context, List<Record> data) {

        this.mInflater = LayoutInflater.from(context);
        this.mData = data;


    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // API 21 and above get tab_saved_row, older devices tab_saved_row_v19; both must hold
        // every id the ViewHolder looks up, since the button results get listeners without a null
        // check.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            view = mInflater.inflate(R.layout.tab_saved_row, parent, false);
        }else{
            view = mInflater.inflate(R.layout.tab_saved_row_v19, parent, false);
        }

        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Record record = mData.get(position);
        holder.mRecordName.setText(record.getName());
        holder.mRecordDate.setText(record.getDate());
        holder.mRecordDuration.setText(record.getDuration());

        QLog.v( "playingRowIndex=" + playingRowIndex);


        // Every bind sets the state both ways, because a rebound holder can still carry the
        // playing look; with playingRowIndex 3, row 3 gets the playing style and every other bound
        // row the plain one.
        if(playingRowIndex==position){
            holder.setState(true);
        }else{
            holder.setState(false);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    Record getItem(int id) {
        return mData.get(id);
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mRecordName;
        public TextView mRecordDate;
        public TextView mRecordDuration;
        public ImageButton mBtnAction;
        public ImageButton mBtnQuickPlay;

        public SeekBar mSeekBar;
        public TextView mProgressRow;
        View rowView;
        LinearLayout savedRow;

        ViewHolder(View view) {
            super(view);


            rowView = view;
            mRecordName = view.findViewById(R.id.recordName);
            mRecordDate = view.findViewById(R.id.recordDate);
            mRecordDuration = view.findViewById(R.id.recordDuration);
            mBtnQuickPlay=view.findViewById(R.id.btnQuickPlay);
            mSeekBar=view.findViewById(R.id.seekBarRow);
            mProgressRow=view.findViewById(R.id.progressRow);
            mBtnAction=view.findViewById(R.id.btn_actions);
            final LinearLayout actionDetail=view.findViewById(R.id.actionDetail);

            mBtnQuickPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickPlayClick(v);
                }
            });

            mBtnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnActionClicked(v);
                }
            });

            // highlights the row while pressed and treats release as a row click
            actionDetail.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Moves fall through to return false and leave the pressed background in
                        // place until UP or CANCEL.
                        case MotionEvent.ACTION_MOVE:
                            break;
                        // Returning true for DOWN claims the gesture, which is what lets the later
                        // UP or CANCEL events reach this listener.
                        case MotionEvent.ACTION_DOWN:

                            rowView.setBackgroundResource(R.drawable.bg_list_row_active);

                            return true;
                        case MotionEvent.ACTION_UP:

                            rowView.setBackgroundResource(R.drawable.bg_list_row);

                            // Inside the anonymous listener this resolves to ViewHolder.onClick,
                            // so a finished touch is reported as an item click with the
                            // actionDetail view as its argument.
                            onClick(v);
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            rowView.setBackgroundResource(R.drawable.bg_list_row);

                            return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onClick(View view) {

            // Each callback is dropped when no listener was set, and each reports
            // getAdapterPosition at tap time rather than the position the row was bound with.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }

        private void onQuickPlayClick(View view) {

            // This handler never passes false, so the flag alone does not tell a play tap from a
            // pause tap.
            if (mClickListener != null)
                mClickListener.onQuickPlayClick(view, getAdapterPosition(), true);
        }

        private void onBtnActionClicked(View v){


            if (mClickListener!=null){
                mClickListener.onBtnActionClicked(v, getAdapterPosition());
            }
        }

        /**
         * Only the true branch writes playingRowIndex; the false branch leaves it unchanged, so
         * un-marking the playing row also needs playingRowIndex reset before rebinding.
         */
        public void setState(boolean playing){
            if(playing){
                playingRowIndex=getAdapterPosition();
                rowView.setBackgroundColor(Color.parseColor("#01A5A6"));
                mRecordName.setTextColor(Color.parseColor("#FFFFFF"));
                mSeekBar.setVisibility(View.VISIBLE);
                mProgressRow.setVisibility(View.VISIBLE);
                mBtnQuickPlay.setImageResource(R.drawable.btn_pause_red);
            }else{
                rowView.setBackgroundResource(R.drawable.bg_list_row);
                mRecordName.setTextColor(Color.parseColor("#02FFFD"));
                mSeekBar.setVisibility(View.GONE);
                mProgressRow.setVisibility(View.GONE);
                mBtnQuickPlay.setImageResource(R.drawable.btn_play_green);
            }
        }
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    /**
     * Each position becomes its own view type, and RecyclerView recycles holders only within a
     * type, so onCreateViewHolder runs for each distinct position shown and a holder is reused
     * only for its own position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onQuickPlayClick(View view, int position, boolean play);

        void onBtnActionClicked(View v, int position);
    }
}
