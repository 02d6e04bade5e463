package com.fenvivo.edotarisnafullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvivo.edotarisnafullmp3.Playlist.PlaylistExpander.ExpanderState;
import com.fenvivo.edotarisnafullmp3.Playlist.PlaylistFile.PlaylistState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE on its worker thread, one intent at a time. CANCEL
 * takes effect in onStartCommand on the main thread, so it can reach the job in flight. Status is
 * persisted in shared preferences so other components can read it through the static getters.
 */
public class Audio281709_PlaylistManager extends IntentService 
{
	/**
	 * Static reference to the currently loaded playlist (if any)
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile variables to enable cancelling a playlist file/expander 
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;	
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * Have we already been cancelled / destroyed
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * The last status reported by the manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService.
	 */
	public Audio281709_PlaylistManager() 
	{
		super("Audio281709_PlaylistManager");
	}

	/**
	 * Gets a reference to the loaded playlist, if any
	 * @return the loaded playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist from the requested disk file.
	 * @param filename The name of the file to load the playlist from.
	 * @param maxAgeMilliseconds The maximum age of the playlist file to accept. If 0, there is no limit.
	 * @return a Playlist object created from the playlist file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
	{	
		Playlist result = null;
		
		// Load current playlist file from local storage
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try 
			{
				// Get current time
				long	currentTime = System.currentTimeMillis();
				
				// Load the playlist from disk
				playlistFile.load(this, filename);
				// A cancelled load returns null without setting a status. A FAILED load is an
				// ERROR_LOADING.
				if (playlistFile.isCancelled() == false)
				{					
					if (playlistFile.state == PlaylistState.FAILED)	// Failed to load the file, so don't proceed
					{
						result = null;
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					else
					{
						// Ensure that the playlist is recent enough (if there is a timeout). If not, return null
						long	delta_time = currentTime - playlistFile.timestamp;
						// A max age of 0 or less disables the check. A timestamp in the future
						// counts as stale. Example: with 86,400,000 ms allowed, a file 90,000,000
						// ms old is STALE.
						if ((maxAgeMilliseconds > 0) && ((delta_time < 0) || (delta_time > maxAgeMilliseconds)))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							result = new Playlist(playlistFile, this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			}
			catch (FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);					
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}	
	
	/**
	 * Tests whether we're currently loading a playlist
	 */
	static boolean isLoading(ContextWrapper anyContext)
	{
		// Expanding counts as loading.
		PlaylistStatus result = getStatus(anyContext);
		return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
	}

	/**
	 * Tests whether we're currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper anyContext)
	{
		PlaylistStatus result = getStatus(anyContext);
		return (result == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests whether we're currently saving a playlist
	 */
	static boolean isSaving(ContextWrapper anyContext)
	{
		PlaylistStatus result = getStatus(anyContext);
		// Expanding counts as saving because an expand can end in a save.
		return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gets the last reported status for the manager
	 */
	static PlaylistStatus getStatus(ContextWrapper anyContext)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	
		// Name and key must match setStatus.
		SharedPreferences sp = anyContext.getSharedPreferences("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{			
			if (sp.contains("STATUS"))
			{
				String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name is no longer a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(statusName);
			}
		}	
		
		return result;
	}	
	
	/**
	 * Sets the currently loaded playlist
	 * @param sourcePlaylist
	 */
	static void setCurrentPlaylist(Playlist sourcePlaylist)
	{
		currentPlaylist = sourcePlaylist;
	}
	
	/**
	 * Saves the playlist to the requested disk fileName.
	 * @param sourcePlaylist The playlist to save.
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist sourcePlaylist, String filename) 
	{	
		// A null or empty filename is an error. A null filename is left out of the broadcast.
		if ((sourcePlaylist == null) || ((filename == null) || ("".equals(filename))))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{	
			// We're saving!
			setStatus(PlaylistStatus.SAVING);
			
			// Save current playlist to local storage
			playlistFile = new Playlist.PlaylistFile(sourcePlaylist);
			Playlist.PlaylistFile file = playlistFile;
			if (file != null)
			{
				try
				{
					DataOutputStream dataOS = null;
					file.state = PlaylistState.SAVING;

					try 
					{				
						dataOS = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
						file.write(dataOS);
						file.state = PlaylistState.COMPLETED;					
					} 
					catch (IOException ioex) 
					{
						file.state = PlaylistState.FAILED;
						// Rethrown so the status and error broadcast are handled once, in the
						// outer catch.
						throw ioex;
					}
					finally
					{
						// Flush and close run even after a failed write. An exception from them
						// also goes to the outer catch.
						if (dataOS != null)
						{
							try
							{
								dataOS.flush();
							}
							finally
							{
								dataOS.close();
							}
						}
					}
					
					// Send out a broadcast that we saved the playlist
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}			
		}
	}

	/**
	 * Helper method to set the current status, locally and in the Manager preferences
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Update our local status
		this.status = status;
		
		// Update the status preference
		SharedPreferences sp = getSharedPreferences("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit(); 
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value before any
				// broadcast that follows.
				ed.commit();
			}
		}
	}

	/**
	 * Helper method to broadcast an error
	 * @param filename
	 * @param playlist_id
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must set the status before calling this.
		broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(broadcast);
	}

	/**
	 * Override to create our manager
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	/**
	 * Override to clean up resources before we're destroyed
	 */
	@Override
	public void onDestroy() 
	{
		// A file is left alone while the manager status is SAVING.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
		{
			if ((playlistFile.state == PlaylistState.LOADING) || (playlistFile.state == PlaylistState.SAVING))
			{
				playlistFile.state = PlaylistState.CANCELLED;
			}
		}
						
		if (playlistExpander != null)
		{
			if ((playlistExpander.state == ExpanderState.PENDING) || (playlistExpander.state == ExpanderState.EXPANDING))
			{
				playlistExpander.cancel();
			}			
		}
		super.onDestroy();
	}

	/**
	 * Override to handle actions
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.LOAD".equals(action))
			{
				// Report loading status
				this.setStatus(PlaylistStatus.LOADING);

				// Get the requested filename
				String filename = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (86,400,000 ms).
				long max_age = intent.getLongExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);	// milliseconds

				if ((filename == null) || ("".equals(filename)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);						
				}
				else
				{
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, max_age);
					
					// Only proceed with our load if neither we nor the current
					// file or expander have been cancelled
					if ((!cancelled) && 
							(((playlistFile == null) || (playlistFile.isCancelled() == false)) && 
							((playlistExpander == null) || (playlistExpander.isCancelled() == false))))
					{
						// We have loaded and processed the playlist... broadcast an appropriate status
						// depending on whether the playlist object is not null
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);							
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);						
					}
				}
			}
			else if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.EXPAND".equals(action))
			{
				// Report expanding status (which we display in place of loading status)
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist currentPlaylist_copy = currentPlaylist;
				if (currentPlaylist_copy != null)
				{					
					String playlist_id = currentPlaylist_copy.id ;			
					
					// Get requested expansion parameters			
					int filenamesId = intent.getIntExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME");
					
					// A null filename still passes this test. A requested save then ends in
					// ERROR_SAVING.
					boolean saveFile = !"".equals(filename);
					saveFile &= intent.getBooleanExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// If we were cancelled, don't expand the playlist
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist_copy.id);						
					}
					else
					{
						// If we loaded a current playlist and have managed to retrieve all the 
						// expansion data, then expand it...
						if (currentPlaylist_copy != null)
						{
							// Load the arrays of values from the resources given in the expansion data
							Resources res = getResources();						
							if (res != null)
							{								
								// Create the expander from the current playlist
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist_copy.id, currentPlaylist_copy.version);
								if (playlistExpander != null)
								{
									// Get the data array resources and expand them
									String[] expansionFilenames = res.getStringArray(filenamesId);
									String[] expansionTitles = res.getStringArray(titlesId);
									String[] expansionDescriptions = res.getStringArray(descriptionsId);
									String[] expansionTrackTypes = res.getStringArray(trackTypesId);
									
									// Copy the descriptive fields from the current playlist
									playlistExpander.name = currentPlaylist_copy.name ;	
									playlistExpander.splashUrl = currentPlaylist_copy.splashUrl ;
									playlistExpander.description = currentPlaylist_copy.description ;
									playlistExpander.imageUrl = currentPlaylist_copy.imageUrl ;
									
									Playlist.PlaylistExpander expander = playlistExpander.expand(expansionFilenames, expansionTitles, expansionDescriptions, expansionTrackTypes);								
									playlist = expander.toPlaylist() ;
								}
								else
								{
									playlist = null ;
								}								
							}
						}
						else
						{
							playlist = null;
						}
					}
						
					// If expanding was cancelled, stop, else continue
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						// Cancelled..
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist_id);						
					}
					else if (playlist == null)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist_id);						
					}
					else
					{						
						this.setStatus(PlaylistStatus.EXPANDED);							
						
						// We have expanded the original playlist data
						if (playlist != null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so both see the
							// expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Save the playlist if requested
						if (saveFile)
						{
							// Runs in the same intent, so the status moves from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}	
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);						
				}
			}	
			else if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.SAVE".equals(action))
			{
				// Report saving status
				this.setStatus(PlaylistStatus.SAVING);
				
				// Get the requested filename
				String filename = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.FILENAME");
				
				// Save the current playlist
				savePlaylist(currentPlaylist, filename);
			}				
			else if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}				
	}
	
	/**
	 * We need to handle the "command" of the cancel action here
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can cancel the job the
			// worker is running.
			if ("com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.action.CANCEL".equals(action))
			{
				// Set the cancelled flag and shut down the current file and/or expander as well
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = PlaylistState.CANCELLED;
				}				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}				
				stopSelf();	// We're out of here
			}
		}		
		// super queues the intent, so CANCEL also reaches onHandleIntent later, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
