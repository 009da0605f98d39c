package com.pelvonia.asteria.flowbuilder2.mapper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 서로 다른 Mapper 컨테이너 컴포넌트의 테이블 폭 및 레이어 싱크로나이저
 * 
 */
public class MapperContainerSynchronizer extends ComponentAdapter implements ChangeListener {

    private Map<String, String> _layerNameMap; // 레이어 매핑 테이블
    
    private MapperContainer _target; // 타겟 컨테이너 컴포넌트
    
    private boolean _bEnabled = true; // 활성 여부

    /**
     * 컨스트럭터
     * 
     * 레이어명은 바인딩되는 컨테이너간 동일하여야 한다.
     * 
     * @param mc 타겟 컨테이너
     */
    public MapperContainerSynchronizer(MapperContainer mc) {
        this(mc, null);        
    } //~end constructor
    
    /**
     * 컨스트럭터
     * 
     * @param mc 타겟 컨테이너
     * @param layerNameMap 레이어명 변환 테이블. 레이어명이 동일하지 않은경우 설정.
     */
    public MapperContainerSynchronizer(MapperContainer mc, Map<String, String> layerNameMap) {
        _target = mc;
        _layerNameMap = layerNameMap;
    } //~end constructor

    // ComponentListener 메서드 구현
    
    /* (non-Javadoc)
     * @see java.awt.event.ComponentAdapter#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent e) {
        // 활성 여부
        if (!_bEnabled) return;
        
        // 인풋/아웃풋 테이블의 폭 싱크.
        MapperTable table = (MapperTable) e.getSource();
        // The source must be a MapperTable inside a MapperContainer. Any table other than that
        // container's input table is treated as the output table.
        MapperContainer mc = (MapperContainer) SwingUtilities.getAncestorOfClass(MapperContainer.class, table);
        if (mc.getInputTable() == table) {
            _target.setInputWidth(mc.getInputWidth());
        } else {
            _target.setOutputWidth(mc.getOutputWidth());
        }
    } //~end method

    // ChangeListener 메서드 구현
    
    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        // 활성 여부
        if (!_bEnabled) return;

        // 레이어 상태 변화 감지
        
        MapperContainer mc = (MapperContainer) SwingUtilities.getAncestorOfClass(MapperContainer.class, (JComponent) e.getSource());
        // The source component must also be inside a MapperContainer, because mc is used without a
        // null check.
        String layer = mc.getCurrentLayer();
        
        // 레이어 이름이 틀릴 경우를 가정하여 레이어명 매핑 지원
        if (_layerNameMap != null) {
            // Names missing from the map pass through unchanged. A null map means both containers
            // use the same layer names.
            String temp = _layerNameMap.get(layer);
            if (temp != null) layer = temp;
        }
        
        // 레이어 상태 변화.
        _target.setCurrentLayer(layer);
    } //~end method

    // 일반 메서드

    /**
     * 활성 여부
     */
    public boolean isEnabled() {
        return (_bEnabled);
    }

    /**
     * 활성 설정
     */
    public void setEnabled(boolean b) {
        // While disabled, resize and layer events are dropped, not queued; re-enabling does not
        // resync the target.
        _bEnabled = b;
    }

}
