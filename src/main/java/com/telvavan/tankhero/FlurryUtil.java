package com.telvavan.tankhero;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

// Event parameters are assembled here but not sent anywhere
public class FlurryUtil
{
	// Input types
	private static final String[] INPUT_TYPE_STRINGS =
	{
		"Left DPAD",
		"Trackball",
		"Swipe & Touch",
		"Right DPAD",
		"Dual DPAD",
		"DPAD Keys",
		"Tilt",
		"Keyboard",
	};
	
	// Ranking types
	private static final String[] LEVEL_RANKING_STRINGS =
	{
		"None",
		"Bronze",
		"Silver",
		"Gold",
	};
	
/**
 * Private utility methods
 */

	// Converts level number to range of string
	// e.g. Level 5 -> 0-10
	private static String flurryLevelToRangeString(int level)
	{
		int rangeBlock = level / 10;
		return String.valueOf(rangeBlock * 10) + "-" + String.valueOf((rangeBlock + 1) * 10);
	}

/**
 * Public methods
 */
	
	// Number of minutes played in campaign
	public static void flurryEventPlayedOneCampaignMinute(int minutes)
	{
	}

	// Number of minutes played in survival
	public static void flurryEventPlayedOneSurvivalMinute(int minutes)
	{
	}

	
	// Number of minutes played in time trials
	public static void flurryEventPlayedOneTimeTrialMinute(int minutes)
	{
	}
	
	// Completed a survival wave
	public static void flurryWaveCompleted(int level, int wave)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Level", String.valueOf(level));
		articleParams.put("Wave", String.valueOf(wave));
	}

	// Completed a time trial level
    public static void flurryTimeTrialCompleted(int level, boolean oneFinger)
    {
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Level", String.valueOf(level));
		articleParams.put("OF_enabled", String.valueOf(oneFinger));
    }

    // Init event with device, model and cash cow value
	public static void flurryEventInit(String debug_CashCow)
	{
		String cashCow;
		
		if (debug_CashCow == null || debug_CashCow.equals(""))
		{
			cashCow = "Empty";
		}
		else
		{
			cashCow = debug_CashCow;
		}
		
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Device", Build.DEVICE);
		articleParams.put("Model", Build.MODEL);
		articleParams.put("CashCow", cashCow);
	}
    
	// Completed a level
	public static void flurryEventCompletedLevel(int level, int rankingType)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Level", String.valueOf(level));
		// rankingType must be 0 to 3, or the array lookup throws ArrayIndexOutOfBoundsException.
		articleParams.put("New ranking", LEVEL_RANKING_STRINGS[rankingType]);
	}

	// Unlocked a level
	public static void flurryEventUnlockedLevel(int world, int level)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		
		String eventName;
		eventName = "Unlocked World " + world + " Level";
		articleParams.put("Level", String.valueOf(level));
	}

	// User started game with renderer
	public static void flurryEventReportRenderer()
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Renderer", GraphicsManager.getRendererString());
	}

	// User defeated
	public static void flurryEventDefeated(int levelDefeated)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Level", String.valueOf(levelDefeated));
	}

	// Options have been saved
	public static void flurryEventOptionsSaved(int soundEnabled, int inputType, int followCameraEnabled)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Sound enabled", String.valueOf(soundEnabled));
		// inputType must be 0 to 7, or the array lookup throws ArrayIndexOutOfBoundsException.
		articleParams.put("Input type", INPUT_TYPE_STRINGS[inputType]);
		articleParams.put("Follow camera enabled", String.valueOf(followCameraEnabled));
	}

	// User received an error in syncing to server
	// (greeted promo screen and faced error)
	public static void flurryEventPromoSyncError(String errorMessage)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Device", errorMessage);
	}

	// User clicked yes to promotion screen
	public static void flurryEventPromoYes(int promoItem)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Spot", String.valueOf(promoItem));
	}

	// User clicked yes/no to promotion screen
	public static void flurryEventPromoClick(boolean yes, int promoItem)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Clicked Yes", String.valueOf(yes));
	}
}
