/*
 * Handles the result of an HtmlFetchTask for one AudioItem: ShoutcastInfo that is found goes to
 * Audio279910.access$3300 with that item, and some error messages are kept on the outer object.
 */
package com.pelverel.mp3suaraayamhutan;

/** Listener that passes the info found for an item on to Audio279910 */
final class Audio279910$16 implements HtmlFetchTask.Listener{

    Audio279910$16(Audio279910 audio, AudioItem audioitem)
    
    {
        outer = audio;
        item = audioitem;
    }

   
    
        @Override
        public final void onInfo(ShoutcastInfo info)
        {
            Audio279910.access$3300(outer, item, info);
        }

        @Override
        public final void onError(String errorMsg, int errorCode)
        {
            // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
            switch(errorCode)
            {
            
            case -3:
            case -1:
                outer.lastBadHtml = errorMsg;
                break;
            }
        }


    
        
        final Audio279910   outer;
        final AudioItem item;

}
