/*
 * Binds a list of saved PublicMessage items into RecyclerView rows, each showing a kind label and
 * a one-line summary chosen by the body's type. Each holder gets its click listener once, when it
 * is created, and that listener reads the current list through the holder's adapter position. So
 * setData can swap the list without listeners being set again. A tap on a voice body while the
 * type is browse first plays its first audio through the shared VoicePlayer, and then the optional
 * listener is told.
 */
package com.solratra.weichat.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.audio_x.VoicePlayer;
import com.solratra.weichat.bean.circle.PublicMessage;
import com.solratra.weichat.ui.base.CoreManager;

import java.util.List;

/** The saved items (favourites), each under its kind: text, images, voice, video or file. */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {
    /**
     * The collectionType value for browsing; any other value, such as 2, makes a tap only notify
     * the listener.
     */
    private static final int BROWSE = 1;
    private final Context context;
    private List<PublicMessage> messages;
    private int collectionType;         // 1 browsing (a voice plays on a tap), 2 choosing one to send
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder);
    }

    public CollectionAdapter(Context context, CoreManager coreManager, List<PublicMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    /**
     * Until this is called the type is 0, so voice rows do not play on a tap.
     */
    public void setCollectionType(int collectionType) {
        this.collectionType = collectionType;
    }

    public void setData(List<PublicMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_collection, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not creation time, so the lookup follows later
            // setData calls.
            PublicMessage.Body body = messages.get(holder.getAdapterPosition()).getBody();
            if (collectionType == BROWSE && body.getType() == 3) {
                // Only the first clip of a voice body is played, and play stops any clip already
                // playing.
                VoicePlayer.getInstance().play(body.getAudios().get(0).getOriginalUrl());
            }
            if (listener != null) {
                listener.onItemClick(holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PublicMessage message = messages.get(position);
        PublicMessage.Body body = message.getBody();
        String[] kinds = context.getResources().getStringArray(R.array.collection_kinds);
        // Type values past the end of collection_kinds fall back to entry 0; if the array held 6
        // entries, type 9 would show kinds[0].
        holder.kind.setText(kinds[body.getType() < kinds.length ? body.getType() : 0]);
        String content;
        // Types 2 to 5 summarize media by count, length or name; any other type, text included,
        // shows the body's text.
        switch (body.getType()) {
            case 2:
                content = context.getString(R.string.collection_images, body.getImages().size());
                break;
            case 3:
                content = context.getString(R.string.collection_voice, body.getAudios().get(0).getLength());
                break;
            case 4:
                content = name(message, body.getVideos().get(0));
                break;
            case 5:
                content = name(message, body.getFiles().get(0));
                break;
            default:
                content = body.getText();
        }
        holder.content.setText(content);
    }

    /**
     * Uses the message's own file name; when that is null or empty, the resource's original URL
     * stands in as the name.
     */
    private static String name(PublicMessage message, PublicMessage.Resource resource) {
        return TextUtils.isEmpty(message.getFileName()) ? resource.getOriginalUrl() : message.getFileName();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView kind;
        final TextView content;

        ViewHolder(View itemView) {
            super(itemView);
            kind = itemView.findViewById(R.id.collection_kind);
            content = itemView.findViewById(R.id.collection_content);
        }
    }
}
