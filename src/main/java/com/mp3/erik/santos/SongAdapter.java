package com.mp3.erik.santos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The list is stored by reference and never copied. Any change to it must be followed by a notify
 * call on this adapter.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder>
{
    private MainActivity mainActivity;
    //this activity's underlying data set (a list of songs)
    private List<Song> songs;
    private SongManager songManager;

    public SongAdapter(Context context, List<Song> songs)
    {
        // Only a MainActivity context is kept. Row play or pause clicks are forwarded to that
        // activity.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity)context;
        }
        this.songs = songs;
        songManager = SongManager.getInstance();
    }

    /**
     * Our own class that holds important informations about a View and its items
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public View layout;
        public ImageView img_cover;
        public TextView text_title, text_author, text_duration;
        public FrameLayout btn_playOrPause;
        private MainActivity mainActivity;

        /**
         * Constructs the viewholder by saving the layout and getting access to all the elements
         * @param layout layout of this viewholder
         * @param mainActivity MainActivity in which the adapter works
         */
        public ViewHolder(View layout, MainActivity mainActivity)
        {
            super(layout);
            this.mainActivity = mainActivity;
            this.layout = layout;
            text_title = layout.findViewById(R.id.itemSong_text_title);
            text_author = layout.findViewById(R.id.itemSong_text_author);
            text_duration = layout.findViewById(R.id.itemSong_text_duration);
            btn_playOrPause = layout.findViewById(R.id.itemSong_btn_playOrPause);

            img_cover = layout.findViewById(R.id.cover);
            // Every row shows the same cover, so it is set once when the holder is created and not
            // again when it is bound.
            img_cover.setImageResource(R.drawable.album_cover);
            initializeListeners();
        }

        private void initializeListeners()
        {
            btn_playOrPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtnPlayOrPauseClick();
                }
            });
        }

        private void onBtnPlayOrPauseClick()
        {
            // The holder itself is passed, so the activity can read its adapter position.
            mainActivity.onButtonPlayOrPauseInSongListClick(ViewHolder.this);
        }
    }

    @Override
    public SongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        //inflates the layout of a new row in the songList
        View linearLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        //returns the new viewholder for this layout
        return new ViewHolder(linearLayout, mainActivity);
    }

    /**
     * Updates the viewHolder by adding the correct data to the item
     * (called when the item is prepared to be showed on the screen)
     * @param holder Viewholder to update
     * @param position Position of the viewholder to update (to know what item it is)
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Song currentSong = songs.get(position);
        holder.text_title.setText(currentSong.getTitle());
        holder.text_author.setText(currentSong.getAuthor());
        // The duration is read from the song's player on every bind.
        holder.text_duration.setText(currentSong.getDurationAsTime());
        setAppropriateBackgroundAndButton(holder, position);
    }

    /**
     * Called when the item is prepared to be showed on the screen after being disposed by the system
     * @param holder Viewholder to update
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder)
    {
        //calls the super
        super.onViewAttachedToWindow(holder);

        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while adapter updates are still
        // pending.
        setAppropriateBackgroundAndButton(holder, holder.getAdapterPosition());
    }

    /**
     * Reads the position of the current song; the button and background of the viewholder are left unchanged
     * @param holder Viewholder of the item
     * @param position Position of the viewholder
     */
    private void setAppropriateBackgroundAndButton(ViewHolder holder, int position)
    {
        songManager.getCurrentSongPositionInList();
    }

    @Override
    public int getItemCount() {
        // The count follows the live size of the shared list.
        return songs.size();
    }
}
