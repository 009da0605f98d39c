/*
 * Models one parenthesized group in an element content model: an ordered list of child tokens
 * joined as a sequence (SEQ) or a choice (OR), with the group's own occurrence type from
 * ElementDefinitionToken. Each child gets a back-link to the group, so searches and end checks can
 * climb from a child to the enclosing groups. getToken(String, …) finds the element token that can
 * match the next element name from the current position, and isEndToken says whether the content
 * may stop there. isOmittable and the head, omittable-head and repeatable-trail sets feed
 * isDeterministic, which rejects groups where two positions share an entry.
 */
package com.pelvonia.ipex.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class ModelGroupToken extends ElementDefinitionToken {
	/**
	 * getToken and isEndToken return null or false for a connection value other than SEQ or OR,
	 * while isOmittable, isDeterministic and the set-building methods treat any non-OR value as a
	 * sequence.
	 */
	public static final short SEQ = 2;
	public static final short OR = 1;

	private short _connectionType;
	/**
	 * Children in declaration order; SEQ matching, index lookups and the wrap-around in
	 * isDeterministic all rely on this order.
	 */
	private ArrayList<ElementDefinitionToken> _vecToken;

	/**
	 * 기본 연결 타입이 {@link #SEQ}인 <code>ModelGroupToken</code> 객체를 생성한다.
	 * @param occurrenceType
	 * 		발생 타입. 다음의 값 중에 하나를 가진다.
	 * 		 <ul>
	 * 			<li> {@link #ONE}
	 * 			<li> {@link #ONE_OR_MORE} 
	 * 			<li> {@link #ZERO_OR_MORE}
	 * 			<li> {@link #ZERO_OR_ONE}
	 * 		</ul>
	 */
	protected ModelGroupToken(short occurrenceType) {
		super(occurrenceType);
		// Starts as an empty sequence; with no children, isOmittable() returns true and
		// getHeadArray adds nothing.
		_connectionType = SEQ;
		_vecToken = new ArrayList<ElementDefinitionToken>();
	}
	/**
	 * 지정된 연결 타입을 가진 <code>ModelGroupToken</code> 객체를 생성한다.
	 * @param vec
	 * 		연결될 자식 노드 <code>ElementDefinitionToken</code> 객체의 리스트를 가진다.
	 * @param connectionType
	 * 		연결 타입. 다음의 값 중에 하나를 가진다.
	 * 		 <ul>
	 * 			<li> {@link #SEQ}
	 * 			<li> {@link #OR} 
	 * 		</ul>
	 * @param occurrenceType
	 * 		발생 타입. 다음의 값 중에 하나를 가진다.
	 * 		 <ul>
	 * 			<li> {@link #ONE}
	 * 			<li> {@link #ONE_OR_MORE} 
	 * 			<li> {@link #ZERO_OR_MORE}
	 * 			<li> {@link #ZERO_OR_ONE}
	 * 		</ul>
	 */
	protected ModelGroupToken(ArrayList<ElementDefinitionToken> vec,
			short connectionType, short occurrenceType) {
		super(occurrenceType);

		_connectionType = connectionType;
		_vecToken = new ArrayList<ElementDefinitionToken>();
		
		// The group's own list is still empty here, so temp stays empty; the net effect of these
		// loops is that every token moves from vec into _vecToken and the caller's vec ends up
		// empty.
		ArrayList<ElementDefinitionToken> temp = new ArrayList<ElementDefinitionToken>();
		for (int it = 0; it < _vecToken.size(); it++) {
			temp.add(_vecToken.get(it));
		}
		_vecToken.clear();
		for (int it = 0; it < vec.size(); it++) {
			_vecToken.add(vec.get(it));
		}
		vec.clear();
		for (int it = 0; it < temp.size(); it++) {
			vec.add(temp.get(it));
		}

		// getToken, isEndToken and getOmittableHeadArray climb from a child to this group through
		// getParentModelGroupToken(), so each child needs this link.
		for (int it = 0; it < _vecToken.size(); it++) {
			_vecToken.get(it)
					.setParentModelGroupToken(this);
		}
	}
	
	public short getTokenType() {
		return (ElementDefinitionToken.MODELGROUP);
	}
	
	public int getTokenCount() {
		return _vecToken.size();
	}
	public ElementDefinitionToken getToken(int nIndex) {
		// An index at or past the end gives null; a negative index reaches ArrayList.get, which
		// throws IndexOutOfBoundsException.
		if (nIndex < _vecToken.size()) {
			return _vecToken.get(nIndex);
		} else {
			return null;
		}
	}
	/**
	 * 자식 토큰 중에 명칭이 strName과 일치하는 토큰이 있는지 확인한다.
	 */
	public boolean isContain(String strName) {
		// Only direct element children are compared; names inside nested groups are not searched.
		if(_vecToken.isEmpty()) return false;
		ElementDefinitionToken token = null;
		for(int it=0; it < _vecToken.size();it++) {
			token = _vecToken.get(it);
			if(token.getTokenType() == ElementDefinitionToken.ELEMENT
					&& ((ElementToken)token).getName().equals(strName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 명칭에 해당하는 자식 토큰 객체를 확인한다.
	 * 
	 * @param strName
	 * 		자식 토큰 객체의 명칭
	 * @param token
	 * 		시작 지점의 토큰
	 * @param bCheckedThis
	 * 		해당 <code>ElementDefinitionToken</code> 객체의 상위 계층에 속한 객체를 검색하는지 여부
	 * @return 명칭에 해당하는 <code>ElementToken</code> 객체, 또는 해당하는 객체가 없을 경우 null 리턴
	 */
	public ElementToken getToken(String strName, ElementDefinitionToken token,boolean bCheckedThis) {
		// it is the child index where the search resumes, and bReset marks that a repeating
		// sequence wrapped from its last child back to its first.
		boolean bReset = false;
		int it = 0;
		if (token != null) {
			// A repeatable element may match the same name again, so the current token itself is
			// the answer; e.g. current b+ with name b returns b.
			if (token.getTokenType() == ElementDefinitionToken.ELEMENT
					&& (token.getOccurrenceType() == ElementDefinitionToken.ONE_OR_MORE 
							|| token.getOccurrenceType() == ElementDefinitionToken.ZERO_OR_MORE)
					&& ((ElementToken) token).getName().equals(strName)) {
				return (ElementToken) token;
			}
			// In a choice, one used alternative completes the group unless it repeats: a single
			// occurrence sets it to size so the loop is skipped and the parent is asked, while a
			// repeating choice starts over at its first alternative.
			if (getConnectionType() == OR) {
				if (getOccurrenceType() == ONE
						|| getOccurrenceType() == ZERO_OR_ONE) {
					it = _vecToken.size();
				} else if (getOccurrenceType() == ONE_OR_MORE
						|| getOccurrenceType() == ZERO_OR_MORE) {
					it = 0;
				} else {
					return null;
				}
			} else if (getConnectionType() == SEQ) {
				// In a sequence the search resumes just after the current token; size + 1 makes
				// the loop skip when token is not a direct child.
				it = _vecToken.indexOf(token);
				if (it == -1) {
					it = _vecToken.size() + 1;
				} else {
					it++;
				}

				if (getOccurrenceType() == ONE
						|| getOccurrenceType() == ZERO_OR_ONE) {
				} else if (getOccurrenceType() == ONE_OR_MORE
						|| getOccurrenceType() == ZERO_OR_MORE) {
					// Wrap only in a repeating sequence whose last child was just used, and only
					// when bCheckedThis is false; e.g. (a, b)+ with current b and name a gives it
					// = 2 = size, then it = 0, and the loop returns a.
					if (it == _vecToken.size() && bCheckedThis == false) {
						it = 0;
						bReset = true;
					}
				} else {
					return null;
				}
			}
		}

		boolean bResetFail = false;
		ElementToken pMatchToken = null;
		// Nested groups are searched with a null token, so they look only from their own first
		// child.
		if (getConnectionType() == OR) {
			for (; it < _vecToken.size(); it++) {
				ElementDefinitionToken edt = _vecToken.get(it);
				if (edt.getTokenType() == ElementDefinitionToken.ELEMENT) {
					if (((ElementToken) edt).getName().equals(strName)) {
						return ((ElementToken) edt);
					}
				} else if (edt.getTokenType() == ElementDefinitionToken.MODELGROUP) {	
					pMatchToken = ((ModelGroupToken) edt).getToken(strName, null, false);
					if (pMatchToken != null) {
						return pMatchToken; 
					}
				} else {
					return null;
				}
			}
			// With a null token the loop has covered every alternative, so a fresh search of a
			// choice ends here without climbing to the parent.
			if (it == _vecToken.size()) {
				if (token == null) {
					return null;
				}
			}
		} else if (getConnectionType() == SEQ) {
			// Optional children that don't match are skipped, but a required child that doesn't
			// match ends the search: without a wrap it returns null, e.g. (a, b, c) with required
			// b, current a and name c stops at b; after a wrap, bResetFail ends the loop so the
			// parent is tried.
			for (; it < _vecToken.size()&&(!bResetFail  ); it++) {
				ElementDefinitionToken edt = _vecToken.get(it);
				if (edt.getTokenType() == ElementDefinitionToken.ELEMENT) {
					if (((ElementToken) edt).getName().equals(strName)) {
						return ((ElementToken) edt);
					} else if(edt.getOccurrenceType()==ElementDefinitionToken.ONE ||
							  edt.getOccurrenceType()==ElementDefinitionToken.ONE_OR_MORE) {
						if (bReset) {
							bResetFail = true;
						} else {
							return null;
						}
					}
				} else if (edt.getTokenType() == ElementDefinitionToken.MODELGROUP) {
					pMatchToken = ((ModelGroupToken) edt).getToken(strName, null, false);
					if (pMatchToken != null) {
						return pMatchToken; 
					} else if(edt.getOccurrenceType()==ElementDefinitionToken.ONE ||
							  edt.getOccurrenceType()==ElementDefinitionToken.ONE_OR_MORE) {
						if (bReset) {
							bResetFail = true;
						} else {
							return null;
						}
					}
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
		// Reached when this group cannot supply the name; the parent resumes after this group, and
		// bCheckedThis is true only when this group was searched from its start.
		ModelGroupToken parentToken = getParentModelGroupToken();

		return (parentToken != null) ? parentToken.getToken(strName, this, token==null):null;

	}

	
	/**
	 * 모델 그룹이 끝날 수 있는지를 판단한다.
	 * token이 null이 아니면 token 이후의 자식 토큰들이 모두 생략 가능한지 확인하고 상위 그룹에서도
	 * 같은 판단을 이어간다. token이 null이면 그룹 자체가 생략 가능하거나 자식 토큰들로 끝날 수
	 * 있는지를 판단한다.
	 */
	public boolean isEndToken(ElementDefinitionToken token) {
		if (token != null) {
			// A choice is satisfied once any alternative was used, so nothing after the token is
			// checked at this level.
			if (getConnectionType() == OR) {
			} else if (getConnectionType() == SEQ) {
				// Every later sibling must be optional or a nested group that can match no
				// elements; size + 1 skips the loop when token is not a direct child.
				int it = _vecToken.indexOf(token);
				if (it == -1) {
					it = _vecToken.size() + 1;
				} else {
					it++;
				}

				for (; it < _vecToken.size(); it++) {
					ElementDefinitionToken edt = _vecToken.get(it);
					if (edt.getOccurrenceType() == ONE
							|| edt.getOccurrenceType() == ONE_OR_MORE) {
						if (edt.getTokenType() == ElementDefinitionToken.ELEMENT) {
							return false;
						} else if (edt.getTokenType() == ElementDefinitionToken.MODELGROUP) {
							if (((ModelGroupToken) edt).isEndToken(null) == false) {
								return false;
							}
						} else {
							return false;
						}
					} else if (edt.getOccurrenceType() == ZERO_OR_ONE
							|| edt.getOccurrenceType() == ZERO_OR_MORE) {
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
			ModelGroupToken parentToken = getParentModelGroupToken();

			// The outermost group answers true once every enclosing level has passed.
			return (parentToken != null) ? parentToken.isEndToken(this) : true;
		}

		// With a null token the group is asked whether it can match no elements: an optional group
		// can, a required one depends on its children, and an unknown occurrence type cannot.
		if (getOccurrenceType() == ONE || getOccurrenceType() == ONE_OR_MORE) {
		} else if (getOccurrenceType() == ZERO_OR_MORE
				|| getOccurrenceType() == ZERO_OR_ONE) {
			return true;
		} else {
			return false;
		}

		// A required choice can end empty if any alternative is optional or is a group that can
		// end empty; required element alternatives are skipped, and a choice with no children
		// gives false.
		if (getConnectionType() == OR) {
			for (int it = 0; it < _vecToken.size(); it++) {
				ElementDefinitionToken edt = _vecToken.get(it);
				if (edt.getOccurrenceType() == ZERO_OR_MORE
						|| edt.getOccurrenceType() == ZERO_OR_ONE) {
					return true;
				} else if (edt.getOccurrenceType() == ONE
						|| edt.getOccurrenceType() == ONE_OR_MORE) {
					if (edt.getTokenType() == ElementDefinitionToken.ELEMENT) {
						continue;
					} else if (edt.getTokenType() == ElementDefinitionToken.MODELGROUP) {
						if (((ModelGroupToken) edt).isEndToken(null)) {
							return true;
						} else {
							continue;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			}

			return false;
		} else if (getConnectionType() == SEQ) {
			// A required sequence can end empty only if every child is optional or a nested group
			// that can end empty; a sequence with no children gives true.
			for (int it = 0; it < _vecToken.size(); it++) {
				ElementDefinitionToken edt = _vecToken.get(it);
				if (edt.getOccurrenceType() == ONE
						|| edt.getOccurrenceType() == ONE_OR_MORE) {
					if (edt.getTokenType() == ElementDefinitionToken.ELEMENT) {
						return false;
					} else if (edt.getTokenType() == ElementDefinitionToken.MODELGROUP) {
						if (((ModelGroupToken) edt).isEndToken(null) == false) {
							return false;
						}
					} else {
						return false;
					}
				} else if (edt.getOccurrenceType() == ZERO_OR_ONE
						|| edt.getOccurrenceType() == ZERO_OR_MORE) {
				} else {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}
	
	
	public short getConnectionType() {
		return (_connectionType);
	}

	public boolean isDeterministic() {
		int TokenCount = getTokenCount();

		// Each pair of alternatives must have disjoint head sets, so that one name selects one
		// alternative; compareArrays gives false as soon as a string is in both sets.
		if (getConnectionType() == OR) {
			ElementDefinitionToken former, latter;
			for (int i = 0; i < TokenCount - 1; i++) {
				former = getToken(i);
				TreeSet<String> FormerArray = new TreeSet<String>();
				former.getHeadArray(FormerArray);

				for (int j = i + 1; j < TokenCount; j++) {
					latter = getToken(j);
					TreeSet<String> LatterArray = new TreeSet<String>();
					latter.getHeadArray(LatterArray);
					if (compareArrays(FormerArray, LatterArray) == false) {
						return false;
					}
					LatterArray.clear();
				}
				FormerArray.clear();
			}

			// When the choice repeats, one alternative's end may be followed by another's start,
			// so each alternative's repeatable trail is checked against every other alternative's
			// heads.
			if (isRepeatable()) {
				for (int i = 0; i < TokenCount; i++) {
					former = getToken(i);
					TreeSet<String> RTrailArray = new TreeSet<String>();
					former.getRepeatableTrailArray(RTrailArray);

					for (int j = 0; j < TokenCount; j++) {
						if (i == j)
							continue;
						latter = getToken(j);
						TreeSet<String> LatterArray = new TreeSet<String>();
						latter.getHeadArray(LatterArray);
						if (compareArrays(RTrailArray, LatterArray) == false) {
							return false;
						}
						LatterArray.clear();
					}

					RTrailArray.clear();
				}
			}
		} else {
			ElementDefinitionToken former;
			ElementDefinitionToken latter;
			// Each child's repeatable trail and omittable head set are checked against the heads
			// of the children after it, stopping after the first one that cannot be omitted.
			for (int i = 0; i < TokenCount; i++) {
				former = getToken(i);

				TreeSet<String> RTrailArray = new TreeSet<String>();
				TreeSet<String> OHeadArray = new TreeSet<String>();

				former.getRepeatableTrailArray(RTrailArray);
				former.getOmittableHeadArray(OHeadArray, former.isOmittable());

				for (int j = 1; j < TokenCount; j++) {
					// The index wraps modulo the count; e.g. with three children and i = 2, j = 1
					// gives c = 0, which is compared only when this group repeats directly or
					// indirectly, otherwise the walk stops.
					int c = (i + j) % TokenCount;
					if ((0 == c) && (isRepeatable() == false) && (isRepeatableIndirectly() == false)) {
						break;
					}
					latter = getToken(c);
					TreeSet<String> LatterArray = new TreeSet<String>();
					latter.getHeadArray(LatterArray);
					if (compareArrays(RTrailArray, LatterArray) == false) {
						return false;
					}
					if (compareArrays(OHeadArray, LatterArray) == false) {
						return false;
					}
					LatterArray.clear();
					if (latter.isOmittable() == false) {
						break;
					}
				}
				RTrailArray.clear();
				OHeadArray.clear();
			}
		}

		// Nested groups must also be deterministic; the recursion reaches every level.
		for (int i = 0; i < TokenCount; i++) {
			ElementDefinitionToken child = getToken(i);
			if (MODELGROUP == child.getTokenType()) {
				if (((ModelGroupToken) child).isDeterministic() == false) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Omittable when the group's own occurrence allows zero, or a choice has an omittable
	 * alternative, or every child of a sequence is omittable; an empty choice is not omittable and
	 * an empty sequence is.
	 */
	public boolean isOmittable() {
		if (getOccurrenceType() == ZERO_OR_MORE
				|| getOccurrenceType() == ZERO_OR_ONE) {
			return true;
		}
		if (getConnectionType() == OR) {
			for (int i = 0; i < getTokenCount(); i++) {
				ElementDefinitionToken child = getToken(i);

				if (child.isOmittable() == true) {
					return true;
				}
			}
			return false;
		} else {
			for (int i = 0; i < getTokenCount(); i++) {
				ElementDefinitionToken child = getToken(i);
				if (child.isOmittable() == false) {
					return false;
				}
			}
			return true;
		}
	}
	public void getOmittableHeadArray(TreeSet<String> array) {
		getOmittableHeadArray(array, false);
	}

	/**
	 * Needs a parent group, since getParentModelGroupToken() is dereferenced without a null check.
	 */
	public void getOmittableHeadArray(TreeSet<String> array, boolean bOmittableFromParent) {
		// Inside a choice, heads are always collected and the flag passed down adds this group's
		// isOmittable(); a sequence stops after its first non-omittable child.
		if (getParentModelGroupToken().getConnectionType() == OR) {
			if (getConnectionType() == OR) {
				for (int i = 0; i < getTokenCount(); i++) {
					ElementDefinitionToken child = getToken(i);
					child.getOmittableHeadArray(array, bOmittableFromParent || isOmittable());
				}
			} else {
				for (int i = 0; i < getTokenCount(); i++) {
					ElementDefinitionToken child = getToken(i);
					child.getOmittableHeadArray(array, bOmittableFromParent || isOmittable());
					if (child.isOmittable() == false) {
						return;
					}
				}
			}
		} else {
			ModelGroupToken parent = getParentModelGroupToken();
			ElementDefinitionToken lastToken = parent.getToken(parent.getTokenCount() - 1);

			if (getConnectionType() == OR) {
				// Because && binds tighter than ||, this reads bOmittableFromParent ||
				// (isOmittable() && (…)): an omittable group contributes only when it is the
				// parent's last child or every sibling from the next to the last is omittable too.
				if (bOmittableFromParent || isOmittable()
						&& (this == lastToken || parent.isOmittable(getNextToken(), lastToken))) {
					for (int i = 0; i < getTokenCount(); i++) {
						ElementDefinitionToken child = getToken(i);
						child.getOmittableHeadArray(array,true);
					}
				}
			} else {
				if (bOmittableFromParent || isOmittable()
						&& (this == lastToken || parent.isOmittable(getNextToken(), lastToken))) {
					for (int i = 0; i < getTokenCount(); i++) {
						ElementDefinitionToken child = getToken(i);
						child.getOmittableHeadArray(array,true);
						if (child.isOmittable() == false) {
							return;
						}
					}
				}
			}
		}
	}
	/**
	 * A choice adds the heads of all alternatives; a sequence adds heads up to and including its
	 * first non-omittable child, e.g. (a?, b, c) adds the heads of a? and b.
	 */
	public void getHeadArray(TreeSet<String> array) {
		if (getConnectionType() == OR) {
			for (int i = 0; i < getTokenCount(); i++) {
				ElementDefinitionToken child = getToken(i);
				child.getHeadArray(array);
			}
		} else {
			for (int i = 0; i < getTokenCount(); i++) {
				ElementDefinitionToken child = getToken(i);
				child.getHeadArray(array);
				if (child.isOmittable() == false) {
					return;
				}
			}
		}
	}
	public void getRepeatableTrailArray(TreeSet<String> array) {
		getRepeatableTrailArray(array, false);
	}

	public void getRepeatableTrailArray(TreeSet<String> array, boolean bRepeatableFromParent) {
		int TokenCount = getTokenCount();
		ElementDefinitionToken child;

		
		// Each alternative receives the flag, widened by this group's isRepeatable().
		if (getConnectionType() == OR) {
			for (int i = 0; i < TokenCount; i++) {
				child = getToken(i);
				child.getRepeatableTrailArray(array,bRepeatableFromParent || isRepeatable());
			}
		} else {
			// A sequence needs at least one child here, since the walk starts at
			// getToken(TokenCount - 1) and moves backwards, stopping at the first non-omittable
			// child or at index 0; child i is flagged only when this group or an ancestor repeats
			// and all children before it are omittable.
			int i = TokenCount - 1;
			while (true) {
				child = getToken(i);
				if ((bRepeatableFromParent || isRepeatable()) && (i == 0 || isOmittable(getToken(0), getToken(i - 1)))) {
					child.getRepeatableTrailArray(array, true);
				} else {
					child.getRepeatableTrailArray(array, false);
				}
				if (child.isOmittable() == false || i == 0) {
					return;
				}
				i--;
			}
		}
	}
	
	/**
	 * Follows getNextToken from start up to and including end; a null start gives true, and if end
	 * is never met the walk runs until the chain ends.
	 */
	public boolean isOmittable(ElementDefinitionToken start, ElementDefinitionToken end) {
		ElementDefinitionToken token = start;
		while (token != null) {
			if (token.isOmittable() == false) {
				return false;
			}
			if (token == end) {
				break;
			}
			token = token.getNextToken();
		}
		return true;
	}

	/**
	 * True when every other child is omittable; children are matched by identity, not by name.
	 */
	public boolean canBeTheSoleChild(ElementDefinitionToken child) {
		for (int i = 0; i < _vecToken.size(); i++) {
			if ((_vecToken.get(i) == child)) {
				continue;
			} else {
				if (_vecToken.get(i).isOmittable() == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true when the sets are disjoint and false on the first shared string, e.g. {x}
	 * against {x, y} gives false, which callers treat as non-deterministic.
	 */
	private boolean compareArrays(TreeSet<String> arr1, TreeSet<String> arr2) {
		String str = null;
		Iterator<String> it = arr1.iterator();
		while(it.hasNext()) {			
			str = it.next();
			if(arr2.contains(str))				
				return false;
		}
		return true;
	}
}
