package com.solratra.weichat.bean;

/** Posted on the EventBus when a recharge has been paid. */
public class EventPaySuccess {
}
