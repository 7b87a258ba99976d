/*
 * Persists an organization with a generated id and an abbreviation; works and mark users refer to
 * it through a plain organizationId value rather than a JPA relation.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Organization implements Serializable {

	private static final long serialVersionUID = 4617280163625573042L;

	@Id
	@GeneratedValue
	private Long id;

	private String abbreviation;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
}
