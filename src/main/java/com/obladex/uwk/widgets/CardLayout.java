/*
 * Wraps a JPanel driven by an AWT CardLayout: cards are added under names, and one is shown by
 * name.
 */
package com.obladex.uwk.widgets;

import javax.swing.JPanel;

/** Shows one of its named cards at a time. */
public class CardLayout extends Widget {
	private final java.awt.CardLayout m_Cards;

	public CardLayout() {
		this(new java.awt.CardLayout());
	}

	private CardLayout(java.awt.CardLayout cards) {
		super(new JPanel(cards));
		m_Cards = cards;
	}

	public void addCard(String name, Widget card) {
		m_Component.add(card.getComponent(), name);
	}

	/**
	 * The switch runs on the Swing thread through inEDT, so other threads may call it.
	 */
	public void selectCard(String name) {
		inEDT(() -> m_Cards.show(m_Component, name));
	}
}
