package com.solratra.weichat.bean;

import com.solratra.weichat.bean.Gift.GiftPack;

/** A gift in the user's bag, as the bag screen (MyGiftActivity) names it. */
public class MyGiftBean extends GiftPack {
}
