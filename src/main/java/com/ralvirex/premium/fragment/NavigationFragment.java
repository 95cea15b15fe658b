/*
 * Side navigation panel whose items are supplied by the host activity. invalidateMenu builds the
 * NavigationMenu and its adapter once, or again if the list has lost its adapter. It then clears
 * the menu, lets the host refill it and refreshes the list. A tapped item sends its MenuItem id to
 * the host, and the back button sends its own view id through the same callback. The host shows or
 * hides the back button.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.view.NavigationMenu;
import com.ralvirex.premium.view.NavigationMenuAdapter;

public class NavigationFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * The host activity must implement this interface, or no callbacks are made.
     */
    public interface NavigationItemSelected
    {
        void onNavigationItemSelected(int id);
        void onCreateNavigationMenu(Menu menu);
    }
    
    private NavigationMenu menu;
    private View rootView;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
        rootView = inflater.inflate( R.layout.fragment_navigation, null );                
        
        rootView.findViewById( R.id.mnuBack ).setOnClickListener( this );
        
        ((TextView) rootView.findViewById( R.id.lblAppName )).setText( R.string.app_name );        
        // invalidateMenu looks up the list in rootView, so it works only after inflation.
        invalidateMenu();               
        
        return rootView;
    }
    
    @Override
    public void onItemClick( AdapterView<?> listView, View v, int position, long id )
    {
        final MenuItem menu = (MenuItem) listView.getAdapter().getItem( position );
        if( getActivity() instanceof NavigationItemSelected )
        {
            ((NavigationItemSelected) getActivity()).onNavigationItemSelected( menu.getItemId() );
        }        
    }
    

    public void invalidateMenu( )
    {
        final ListView lstNavigation = (ListView) rootView.findViewById( R.id.lstNavigation );
        // A re-created view has a ListView with no adapter even if menu survived, so both are
        // rebuilt then.
        if (menu == null || lstNavigation.getAdapter() == null)
        {
            menu = new NavigationMenu(getActivity());
            NavigationMenuAdapter adapter = new NavigationMenuAdapter(getActivity(), menu);
            lstNavigation.setAdapter( adapter );
            lstNavigation.setOnItemClickListener( this );
        }
        
        // Cleared so each call rebuilds the menu from scratch without duplicates.
        menu.clear();
        
        if (getActivity() instanceof NavigationItemSelected)
        {
            ((NavigationItemSelected) getActivity()).onCreateNavigationMenu( menu );
        }
        
        ((NavigationMenuAdapter) lstNavigation.getAdapter()).notifyDataSetChanged();    
    }

    @Override
    public void onClick( View v )
    {
        if (getActivity() instanceof NavigationItemSelected)
        {
            ((NavigationItemSelected) getActivity()).onNavigationItemSelected( v.getId() );
        }
        
    }
    
    public void showBackButton( )
    {
        rootView.findViewById( R.id.mnuBack ).setVisibility( View.VISIBLE );
    }
    
    public void hideBackButton( )
    {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        rootView.findViewById( R.id.mnuBack ).setVisibility( View.INVISIBLE );
    }
}
