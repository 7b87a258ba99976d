/*
 * Groups mark users for one subject of a work under a name, loading the members together with the
 * group through an eager many-to-many link.
 */
package cn.com.nornerel.stmms.ms.core.domain.user;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

@Entity
public class MarkerGroup implements Serializable {

	private static final long serialVersionUID = -5046250829017604127L;

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private Long workId;

	/**
	 * Stored as the constant name, for example "SC".
	 */
	@Enumerated(EnumType.STRING)
	private Subject subject;

	@ManyToMany(fetch = FetchType.EAGER)
	private Set<MarkUser> markers = new HashSet<>();

	/**
	 * Re-creates the set if setMarkers left it null, so adding never throws; a user already
	 * present is not added twice, as judged by MarkUser's equals and hashCode.
	 */
	public void addMarker(MarkUser marker) {
		if (markers == null) {
			markers = new HashSet<>();
		}
		markers.add(marker);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getWorkId() {
		return workId;
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public Set<MarkUser> getMarkers() {
		return markers;
	}

	public void setMarkers(Set<MarkUser> markers) {
		this.markers = markers;
	}
}
