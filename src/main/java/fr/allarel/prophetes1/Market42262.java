package fr.allarel.prophetes1;

import android.content.Context;
import android.widget.Toast;

public class Market42262 {
	public Market42262() { }
	
	public void runIntent(Context context)
	{
		// get market sublink from resources
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market42262_sublink);
		
		 // choose the default main launch method based on the store location
		if(MarketUtils.isAmazonStore()) // open in amazon store
		{
			// extract the app id
			String appId = MarketUtils.getAmazonAppId(sublink);
			
	    	// An empty id means the sublink gave none, so the user gets a toast instead of a store
	    	// link.
	    	if(appId.length() > 0)
			{
	    		// make the requested intent
	    		MarketUtils.openMarketLink(
						context,
						"amzn://apps/"+appId,
						"http://www.amazon.com/gp/mas/dl/"+appId);
			}
	    	else
	    		Toast.makeText(
	    				context,
	    				R.string.unable_to_open_market_link,
	    				Toast.LENGTH_SHORT).show();
			
		}
		else if(MarketUtils.isAlternativeStore()) // open in the alternative store
		{
			String storeLink = MarketUtils.resolveStoreLink(context,sublink);
			// A null or empty link opens nothing and shows no message.
			if(storeLink != null && !storeLink.equals(""))
				MarketUtils.openMarketLink(context, storeLink , storeLink);
		}
		else // open in the (most used) play store
		{
			String webSubLink = "http://play.google.com/store/";
		    // Only details?, developer? and dev? sublinks go under /store/apps/, and dev? uses
		    // https; any other sublink stays directly under /store/.
		    if(sublink.startsWith("details?")||sublink.startsWith("developer?"))
		    	webSubLink = "http://play.google.com/store/apps/";
		    else if(sublink.startsWith("dev?"))
		    	webSubLink = "https://play.google.com/store/apps/";
		    webSubLink += sublink;
		    
		    // make the requested intent
			MarketUtils.openMarketLink(context, "market://"+sublink, webSubLink);
		}
		
	}
}
