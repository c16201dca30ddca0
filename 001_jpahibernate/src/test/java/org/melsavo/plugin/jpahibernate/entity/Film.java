package org.melsavo.plugin.jpahibernate.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The entity of the example and the tests, found by JpaHibernate's package scan.
 */
@Entity
public class Film {

	@Id
	@GeneratedValue
	private Long id;

	private String title;

	/**
	 * JPA needs a no-argument constructor to build loaded rows; callers use Film(String).
	 */
	protected Film() {
	}

	public Film(String title) {
		this.title = title;
	}

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
