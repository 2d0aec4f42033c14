/*
 * Runs a one-to-one chat screen between the device user and an admin, backed by a Firebase
 * Realtime Database node built from a root URL kept in the "PDFCutterAllValues" preferences
 * ("mixData") plus "pdfcutterChatMessage/" and the user's stored name ("myRefer"). Until the
 * "firstMessageSendOrNot" flag is set, only the middle panel is shown. After that, the screen
 * either shows a cached list decoded from JSON or listens to the node. Sending pushes a
 * ChatMessages record, sets the flag and calls getChildNode, which moves the single value listener
 * to the node and rebuilds the adapter on every snapshot. Two interstitial ads are loaded on
 * create, and at most one is shown, on the first send.
 */
package cutter.informationall.pdfcutter.NavigiationDrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cutter.informationall.pdfcutter.Network.NetworkError;
import cutter.informationall.pdfcutter.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class ChatWithAdmin extends AppCompatActivity {
    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Tied to the lifecycle: checkInternet in onStart, cancelDailogBox in onPause and ondestory in
     * onStop.
     */
    private NetworkError internetCheck=new NetworkError();
    private chatAdapter adapter;
    /**
     * Replaced wholesale, never appended to: first by the cached JSON in readDataIntoFile, then by
     * each database snapshot. The adapter built from it holds the same list object.
     */
    private List<ChatMessages> productList;
    private RecyclerView recyclerView;
    /**
     * Reassigned on every send and in getChildNode, so it only ever points at the most recently
     * used node.
     */
    private Firebase reference;//For fire base
    /**
     * Set together with chatListener in getChildNode, so a non-null listener always has a node to
     * be removed from.
     */
    private Firebase chatNode;//The node the list listens to
    private ValueEventListener chatListener;
    private EditText messageText;
    private LinearLayoutManager linear;
    private LinearLayout midLayout;
    /**
     * Shows the date of the item bound last by the adapter, and is visible only while the scroll
     * button is.
     */
    private TextView dateText;
    private ImageView scrollButton;
    /**
     * True until the first tap of send, which clears it even if the message was empty or not sent,
     * so each activity instance shows at most one interstitial.
     */
    private boolean adFlag=true;
    private InterstitialAd FirstInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatwith_admin);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can be null. requireNonNull then throws, and the catch skips the
        // title and up arrow instead of crashing.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                Objects.requireNonNull(getSupportActionBar()).setTitle(Html.fromHtml("<font color='#ffffff'>Chat with Admin</font>"));
            }
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        midLayout=findViewById(R.id.midPanel);
        dateText=findViewById(R.id.dateText);
        messageText=findViewById(R.id.message);
        ImageView sendButton=findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        recyclerView=findViewById(R.id.chatRecylerView);
        recyclerView.setHasFixedSize(true);
        linear=new LinearLayoutManager(this);
        // Stacking from the end anchors the last message, the newest pushed one, at the bottom, as
        // a chat view expects.
        linear.setStackFromEnd(true);
        recyclerView.setLayoutManager(linear);
        dateText.setVisibility(View.GONE);
        scrollButton=findViewById(R.id.scrollButton);
        scrollButton.setVisibility(View.GONE);
        scrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh layout manager with stackFromEnd jumps the list back to its last item,
                // which is how this button scrolls to the newest message.
                linear=new LinearLayoutManager(ChatWithAdmin.this);
                linear.setStackFromEnd(true);
                recyclerView.setLayoutManager(linear);
                scrollButton.setVisibility(View.GONE);
            }
        });
        messageText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key-down half of Enter sends. Returning true consumes it so no newline
                // is typed.
                if(keyEvent.getAction()==KeyEvent.ACTION_DOWN && i==KeyEvent.KEYCODE_ENTER){
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy is the vertical scroll delta. Scrolling toward the end hides the button and
                // the date, and scrolling back reveals them. The visibility checks stop them being
                // set again on every scroll frame.
                if(dy>0 && scrollButton.getVisibility()==View.VISIBLE){
                    scrollButton.setVisibility(View.GONE);
                    dateText.setVisibility(View.GONE);
                }
                else if(dy<0 && scrollButton.getVisibility()!=View.VISIBLE){
                    scrollButton.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.VISIBLE);
                }
            }
        });
        //Set Android context for Firebase before readDataIntoFile builds a reference
        try {
            Firebase.setAndroidContext(ChatWithAdmin.this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        SharedPreferences preferences=getSharedPreferences("PDFCutterAllValues",MODE_PRIVATE);
        // A missing flag counts as false, meaning no message has been sent. The panel stays up and
        // nothing is loaded until sendMessage hides it.
        if(!preferences.getBoolean("firstMessageSendOrNot",false)){
            midLayout.setVisibility(View.VISIBLE);
        }else {
            midLayout.setVisibility(View.GONE);
            readDataIntoFile();
        }
        //Keep the keyboard hidden until the user taps the text field
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //Instanit interstitial ads
        this.interstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_PLACEMENT_ID");
        //Load interstitial ads
        this.interstitialAd.loadAd();
        // The AdMob unit id comes from preferences rather than resources, so it is whatever was
        // stored there earlier.
        String admobinterstitialId=preferences.getString("admobinterstitialId","");
        FirstInterstitialAd = new InterstitialAd(this);
        FirstInterstitialAd.setAdUnitId(admobinterstitialId);
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        FirstInterstitialAd.loadAd(interstitialRequest);
        // The listener is attached after loadAd has already been called.
        FirstadManage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        internetCheck.checkInternet(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }


    @Override
    protected void onPause() {
        super.onPause();
        internetCheck.cancelDailogBox();
    }

    @Override
    protected void onStop() {
        internetCheck.ondestory(this);
        try {
            super.onStop();
        } catch (IllegalArgumentException e) {
            super.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // chatListener is only non-null after getChildNode has also set chatNode, so this removal
        // cannot hit a null node.
        if(chatListener!=null)chatNode.removeEventListener(chatListener);
        if(interstitialAd!=null)interstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-down pairs with the slide-up applied in onResume.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed so it gets the same exit animation.
            // Execution then falls to the superclass result, since there is no other case.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing if the AdMob interstitial was never created.
     */
    private void FirstadManage(){
        if(FirstInterstitialAd!=null){
            try {
                FirstInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();

                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();

                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }
                });
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }
    //Current date
    private String date(){
        Calendar currentTime = Calendar.getInstance();
        // Day, three-letter month name and four-digit year, joined by hyphens, in the device's
        // default locale and time zone.
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleTimeFormat.format(currentTime.getTime());
    }

    //Current time
    private String time(){
        Calendar currentTime = Calendar.getInstance();
        // 24-hour clock, so a quarter past two in the afternoon is stored as 14:15.
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
        return simpleTimeFormat.format(currentTime.getTime());
    }
    //Send the typed message to the fire base real time database
    private void sendMessage(){
        // The timestamp is taken when send is tapped, before the message is checked or the
        // database root is read.
        String send_date=date();
        String send_time=time();
        // The string "false", compared case-insensitively, is the marker for no database root.
        // Every branch below sends nothing while it holds.
        String databaseRoot="false";
        try {
            SharedPreferences preferencesMix = getSharedPreferences("PDFCutterAllValues", MODE_PRIVATE);
            databaseRoot = preferencesMix.getString("mixData", "false");
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        String message=messageText.getText().toString();
        // Only a truly empty field is refused. Whitespace-only text passes and is sent.
        if(message.isEmpty()){
            Toast.makeText(this,"Can't send empty messsage",Toast.LENGTH_LONG).show();
        }else if(midLayout.getVisibility()==View.VISIBLE){
            midLayout.setVisibility(View.GONE);
            if (databaseRoot!=null && !databaseRoot.equalsIgnoreCase("false")){
                // In this branch the reference is the shared collection, and the user's child is
                // chosen at push time.
                reference=new Firebase(databaseRoot+"pdfcutterChatMessage");
                reference.keepSynced(true);//To keep the fire base online database synchronized
                SharedPreferences preferences=getSharedPreferences("PDFCutterAllValues",MODE_PRIVATE);
                SharedPreferences.Editor editor=preferences.edit();
                editor.putBoolean("firstMessageSendOrNot",true);
                editor.apply();
                String userName=preferences.getString("myRefer","PRI98036");
                // Argument order is message, time, date, sender and seen. Seen starts as "false",
                // which the adapter draws as a single tick.
                ChatMessages messageObject=new ChatMessages(message,send_time,send_date,userName,"false");
                if(userName!=null)reference.child(userName).push().setValue(messageObject);
                // With root R and name U, the listened node is R followed by
                // pdfcutterChatMessage/U, the same node the message was just pushed under.
                String child_node=databaseRoot+"pdfcutterChatMessage/"+userName;
                getChildNode(child_node);
                messageText.setText("");
            }
        } else {
            // Unlike the first-message branch, the flag is saved here before the root is checked,
            // so it is set even when nothing can be sent.
            SharedPreferences preferences=getSharedPreferences("PDFCutterAllValues",MODE_PRIVATE);
            String userName = preferences.getString("myRefer", "PRI98036");
            SharedPreferences.Editor editor=preferences.edit();
            editor.putBoolean("firstMessageSendOrNot",true);
            editor.apply();
            if (databaseRoot!=null && !databaseRoot.equalsIgnoreCase("false")) {
                String child_node=databaseRoot+"pdfcutterChatMessage/"+userName;
                reference=new Firebase(child_node);
                reference.keepSynced(true);//To keep the fire base online database synchronized
                ChatMessages messageObject=new ChatMessages(message,send_time,send_date,userName,"false");
                // push creates a new child with a generated, time-ordered key, so messages keep
                // their send order under the user's node.
                reference.push().setValue(messageObject);
                getChildNode(child_node);
                messageText.setText("");//Set empty text box
            }

        }
        // AdMob is preferred when loaded. The other SDK's interstitial is used only if it is
        // loaded and AdMob's is not.
        if (adFlag) {
            adFlag = false;
            if (FirstInterstitialAd != null) {
                if (FirstInterstitialAd.isLoaded()) {
                    FirstInterstitialAd.show();
                } else if (interstitialAd!=null && interstitialAd.isAdLoaded()){
                    interstitialAd.show();
                }
            }
            else if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
        }
    }
    /**
     * Declared as an inner class so binding can read the activity's preferences and write to its
     * dateText.
     */
    public class chatAdapter extends RecyclerView.Adapter<chatAdapter.RecyclerViewHolder> {
        private List<ChatMessages> productList;
        private Context ctx;
        private chatAdapter(Context ctx,List<ChatMessages> list){
            this.ctx=ctx;
            this.productList=list;
        }
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chatlayout, viewGroup,false);

            return new RecyclerViewHolder(v,ctx);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder recyclerViewHolder, int i) {
            ChatMessages product = productList.get(i);
            RelativeLayout tempLayout=recyclerViewHolder.layout;
            // The user's name is re-read on every bind so it can be matched against each message's
            // sender.
            SharedPreferences preferences = getSharedPreferences("PDFCutterAllValues", MODE_PRIVATE);
            String userName = preferences.getString("myRefer", "PRI98036");
            String userId=product.getWhoSend();
            // The user's own messages sit on the left with the user icon. Any other sender, such
            // as the admin, sits on the right with the launcher icon.
            if(userId.equals(userName)){
                tempLayout.setGravity(Gravity.LEFT);
                recyclerViewHolder.imageView.setImageResource(R.drawable.userchat12);
            }else {
                 tempLayout.setGravity(Gravity.RIGHT);
                 recyclerViewHolder.imageView.setImageResource(R.mipmap.ic_launcher_round);

            }
            String seen=product.getSeen();
            // "false" shows the single sent tick, and any other value shows the seen tick. With
            // null, neither view is touched, so a recycled holder keeps the ticks of the item it
            // showed before.
            if (seen!=null){
                if (seen.equals("false")){
                    recyclerViewHolder.singleTickImage.setVisibility(View.VISIBLE);
                    recyclerViewHolder.doubleTickImage.setVisibility(View.GONE);
                }else {
                    recyclerViewHolder.singleTickImage.setVisibility(View.GONE);
                    recyclerViewHolder.doubleTickImage.setVisibility(View.VISIBLE);
                }
            }
            recyclerViewHolder.message.setText(product.getMessage());
            recyclerViewHolder.time.setText(product.getTime());
            // Overwritten on each bind, so the banner follows whichever item scrolled into view
            // last, not the top one.
            dateText.setText(product.getDate());

        }

        @Override
        public int getItemCount() {
            return productList.size();
        }

        /**
         * Looks up each row's views once, so binding only sets their content.
         */
        class RecyclerViewHolder extends RecyclerView.ViewHolder  {
            TextView message;
            private TextView time;
            private ImageView imageView,singleTickImage,doubleTickImage;
            RelativeLayout layout;
            Context ctx;

            private RecyclerViewHolder(View v,Context ctx) {
                super(v);
                this.ctx=ctx;
                message=v.findViewById(R.id.messageText);
                time=v.findViewById(R.id.timeText);
                layout=v.findViewById(R.id.messageLayout);
                imageView=v.findViewById(R.id.userImage);
                singleTickImage=v.findViewById(R.id.sendTick);
                doubleTickImage=v.findViewById(R.id.seenTick);

            }
        }

    }
    //For get the chat list items
    private void getChildNode(String s){
        // Each call moves the screen's one value listener to the conversation node; onDestroy
        // removes it. The callback fires with the whole node once on attach and again on every
        // change, so the list is rebuilt from scratch each time rather than appended to.
        if(chatListener!=null)chatNode.removeEventListener(chatListener);
        reference=new Firebase(s);
        reference.keepSynced(true);//To keep the fire base online database synchronized
        chatNode=reference;
        chatListener=reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new list per snapshot means messages deleted from the node vanish from the
                // screen as well.
                productList= new ArrayList<>();//Make a new arraylist
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    try {
                        // A child lacking any of the five fields has a null value, so toString
                        // throws. The catch skips just that message and keeps the rest.
                        productList.add(new ChatMessages(postSnapshot.child("message").getValue().toString(),postSnapshot.child("time").getValue().toString(),postSnapshot.child("date").getValue().toString(),postSnapshot.child("whoSend").getValue().toString(),postSnapshot.child("seen").getValue().toString()));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }


                }
                try {
                    // A new adapter each time resets the list. With stackFromEnd, this shows the
                    // end of the conversation after every update.
                    adapter = new chatAdapter(ChatWithAdmin.this,productList);
                    recyclerView.setAdapter(adapter);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }

        });
    }
    /**
     * Only called when the first-message flag is already set. A non-empty cached list is shown as
     * is, without attaching any database listener. An empty or absent cache starts listening to
     * the user's node instead.
     */
    private void readDataIntoFile(){
        String databaseRoot="false";
        try {
            SharedPreferences preferences=getSharedPreferences("PDFCutterAllValues",MODE_PRIVATE);
            Gson json=new Gson();
            String gsonItem=preferences.getString("MyObject", "");
            // The default is an empty string, for which Gson returns null rather than throwing,
            // hence the null check that follows.
            productList=json.fromJson(gsonItem, new TypeToken<List<ChatMessages>>(){}.getType());
            if(productList==null)productList=new ArrayList<>();
            try {
                databaseRoot = preferences.getString("mixData", "false"); } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if(productList.size()==0){
                String userName =preferences.getString("myRefer", "PRI98036");
                SharedPreferences.Editor editor=preferences.edit();
                editor.putBoolean("firstMessageSendOrNot",true);
                editor.apply();
                String child_node=databaseRoot+"pdfcutterChatMessage/"+userName;
                // With no database root stored there is no node to listen to.
                if (databaseRoot!=null && !databaseRoot.equalsIgnoreCase("false"))getChildNode(child_node);
            } else {

                try {
                    adapter = new chatAdapter(ChatWithAdmin.this,productList);
                    recyclerView.setAdapter(adapter);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }catch(NoSuchMethodError | NullPointerException e){
            e.printStackTrace();
        }
    }
}
