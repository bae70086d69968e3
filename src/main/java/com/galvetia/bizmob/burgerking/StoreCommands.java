package com.galvetia.bizmob.burgerking;

/** @noinspection ALL*/
public abstract class StoreCommands {
}
