/*
 * Shows a two-column grid with one labelled item per entry of the activity_titles array, and a tap
 * opens the screen named at the same position in getActivityNames(). onCreate builds the grid,
 * ItemAdapter binds titles and click listeners, and each click calls back into openItem.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A grid of the app's screens: one labelled item for each of getActivityNames(); a tap opens it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // Titles come from activity_titles while openItem indexes getActivityNames(), so the two
        // arrays must line up by position and be at least as long as each other.
        recyclerView.setAdapter(new ItemAdapter(getResources().getStringArray(R.array.activity_titles)));
    }

    /**
     * Class names relative to the package.
     */
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.activity_names);
    }

    void openItem(int position) {
        String name = getActivityNames()[position];
        // One screen name is handled by its own runIntent call instead of starting an activity by
        // class name.
        if (name.equals(Googleplay_1600671471_7303ca78fb.class.getSimpleName())) {
            new Googleplay_1600671471_7303ca78fb().runIntent(this);
        } else {
            // The name is relative to the package: getPackageName() plus "." plus the name, for
            // example "Foo" becomes "<package>.Foo".
            startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
        }
    }

    final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] titles;

        ItemAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // hold the inflated view.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        /**
         * itemView is cast to TextView, so the root of dashboard_item has to be a TextView.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the tap happens, not captured at bind time, so a
                    // recycled holder opens its current item.
                    openItem(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
