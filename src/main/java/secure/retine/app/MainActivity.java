/*
 * Hosts the app's two screens in one container and swaps between a HomeFragment and a
 * GalleryFragment from a navigation drawer. onCreate initialises YoutubeDL, then wires the
 * toolbar, the drawer toggle and the drawer item listener. show() makes each swap as a replace
 * transaction on the same container id. Back presses go to whichever of the two fragments fills
 * that container, so each screen decides how back behaves.
 */
package secure.retine.app;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;

import secure.retine.app.ui.gallery.GalleryFragment;
import secure.retine.app.ui.home.HomeFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // YoutubeDL is set up here, before either screen or SaveActivity runs a request; a failure
        // is only logged, so the layout still loads.
        try {
            YoutubeDL.getInstance().init(this);
        } catch (YoutubeDLException e) {
            Log.e("MainActivity", "YoutubeDL init failed", e);
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(item -> {
            // Any item other than nav_gallery, nav_home included, gets a HomeFragment; each
            // selection builds a fresh instance, even when that screen is already shown.
            show(item.getItemId() == R.id.nav_gallery ? new GalleryFragment() : new HomeFragment());
            drawer.closeDrawers();
            return true;
        });
        // Only on a first start: after recreation the FragmentManager restores the fragment that
        // was showing, and replacing it here would discard it.
        if (savedInstanceState == null) {
            show(new HomeFragment());
            navigationView.setCheckedItem(R.id.nav_home);
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment_content_main, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
        // The default behaviour, which finishes the activity, runs only when the container holds
        // neither screen.
        if (shown instanceof HomeFragment) {
            ((HomeFragment) shown).handleBackPress();
        } else if (shown instanceof GalleryFragment) {
            ((GalleryFragment) shown).handleBackPress();
        } else {
            super.onBackPressed();
        }
    }
}
