/*
 * Holds one named mapping layer: a condition, an ordered list of mapping items and the executer
 * that evaluates them. The constructor parses the condition, and evaluate tests it against either
 * the whole stream or the current record. A run calls init, then beginMapping, execute and
 * endMapping for each record, then term. init installs the default executer unless
 * setMappingDumper has already installed a dumping one. execute pulls each item's value in list
 * order and places type 1 items into the caller's output record list by name. clone rebuilds the
 * item list against new input and function objects.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.FileMappingDumper;
import com.pelvonia.asteria.flowengine2.execute.MappingDumper;
import com.pelvonia.asteria.flowengine2.execute.MappingEntity;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.condition.DefaultConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.condition.NamedVariables;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 레이어 정보를 담고 있는 클래스
 *
 */
public class Layer implements Cloneable, MappingEntity
{
    private String _name;
    private List<MappingItem> _list = new ArrayList<MappingItem>();
    private DefaultConditionEvaluator _evaluator = new DefaultConditionEvaluator();
    /**
     * Defaults to true. No code in this class reads it besides isEachRow.
     */
    private boolean _bEachRow = true;

    // 실제 매핑 실행 시 로직을 담당할 객체
    private LayerExecuter _layerexecuter = null;

    /**
     * A condition that fails to parse is rethrown as IllegalArgumentException, so construction
     * fails instead of keeping it.
     */
    public Layer(String name, String cond)
    {
        _name = name;
        try
        {
            _evaluator.setConditionExpr(cond);
        }
        catch (ConditionException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public String getName()
    {
        return _name;
    }

    public String getCondition()
    {
        return _evaluator.getConditionExpr();
    }

    public String getOriginalCondition()
    {
        return _evaluator.getOriginalConditionExpr();
    }

    public boolean isEachRow()
    {
        return _bEachRow;
    }

    public void setEachRow(boolean b)
    {
        _bEachRow = b;
    }

    public List<MappingItem> getItemList()
    {
        return _list;
    }

    public int getItemCount()
    {
        return _list.size();
    }

    public boolean evaluate(ExecuteContext context, StreamDataObject stream,
        com.pelvonia.asteria.flowlibrary2.stream.Record record) throws ConditionException
    {
        // The whole stream is passed only when the stream type is 256 and the expression type is
        // not 2.
        boolean bxpath = ((stream.getType() == 256) &&
        	(_evaluator.getExprType() != 2));
        // XPath 스트림일 때 필드명을 xpath로 참조할 경우에만 레코드 대신 스트림을 넘김
        // XPath 스트림에서 필드명을 컬럼으로 표기할 경우 일반 스트림처럼 평가해야 함
        // 	-> 레코드를 넘겨야 한다는 의미
        if (bxpath)
            return _evaluator.evaluate(stream);
        else
            return _evaluator.evaluate(record);
    }

    /**
     * Shallow-copies the layer, then gives the copy its own evaluator built from the same
     * expression type and texts, a fresh item list and no executer. The copy therefore needs init
     * before execute. The maps are keyed by the original input and function objects and yield
     * their counterparts for the copy.
     */
    public Layer clone(Map<? extends Object, MappingItem> inputMap, Map<? extends Object, Function> functionMap)
    {
        try
        {
            Layer copy = (Layer)super.clone();
            copy._evaluator = new DefaultConditionEvaluator(_evaluator.getExprType(),
                _evaluator.getConditionExpr(), _evaluator.getOriginalConditionExpr());
            copy._list = new ArrayList<MappingItem>(_list.size());
            copy._layerexecuter = null;
            for (int i=0; i < _list.size(); i++)
            {
                MappingItem origin = _list.get(i);
                MappingItem clone = cloneMappingItem(origin, inputMap, functionMap);
                copy._list.add(clone);
            }

            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Layer implements Cloneable, so super.clone is not expected to throw.
            throw new IllegalStateException();
        }
    }

    protected MappingItem cloneMappingItem(MappingItem origin,
    	Map<? extends Object, MappingItem> inputMap,
    	Map<? extends Object, Function> functionMap)
    {
        // The inputs of the cloned item are re-linked one by one. Type 2 inputs are looked up in
        // functionMap. Type 106 inputs become the sub-item with the same connector name on the
        // copied owner function. All other inputs come from inputMap.
        MappingItem copy = (MappingItem)origin.clone();
        List<MappingItem> list = origin.getInputList();
        MappingItem input;
        for (int j=0; j < list.size(); j++)
        {
            input = list.get(j);
            if (input.getType() == 2)
            {
                Function f = functionMap.get(input);
                copy.addInput(f);
            }
            else if (input.getType() == 106)
            {
                FunctionSubItem subItem = (FunctionSubItem) input;
                Function f = functionMap.get(subItem.getOwnerFunction()); // 속해있는 function 찾기
                copy.addInput(f.getSubItem(subItem.getConnectorName())); // 새로운 Function에서 연관된 FuncionSubItem 찾아서 그 녀석 넣어준다.
            }
            else
            {
                MappingItem mapitem = inputMap.get(input);
                copy.addInput(mapitem);
            }
        }

        return copy;
    }

    /**
     * Binds the condition to the named variables and initializes each item through
     * MapperUtil.doInit in list order. The default executer is created only when none is set, so a
     * dumping executer installed earlier is kept.
     */
    public void init(MapperComponent mapper, ExecuteContext context, NamedVariables nv) throws MapperException
    {
        _evaluator.init(nv);

        for (int j=0; j < _list.size(); j++)
        {
            MappingItem item = _list.get(j);
            MapperUtil.doInit(item, mapper, context);
        }

        if (_layerexecuter == null)
        	_layerexecuter = new DefaultLayerExecuter(this._list); // DefaultLayerExecuter 초기화
    }

    public void term(MapperComponent mapper, ExecuteContext context)
    {
        for (int j=0; j < _list.size(); j++)
        {
            MappingItem item = _list.get(j);
            MapperUtil.doTerm(item, mapper, context);
        }
    }

    /**
     * Replaces any current executer with a dumping one, taking the mapper from the dumper itself.
     */
    public void setMappingDumper(MappingDumper dump)
    {
    	// layerExecuter 하면서 MappingDumper를 받는다.
    	_layerexecuter = new DumpLayerExecuter(dump.getMapper(), dump, this._list);
    }

    public void beginMapping() throws MapperException
    {
        for (int j=0; j < _list.size(); j++)
        {
            MappingItem item = _list.get(j);
            item.beginMapping();
        }
    }

    /**
     * Type 1 items also get setNullValue after their endMapping.
     */
    public void endMapping() throws MapperException
    {
        for (int j=0; j < _list.size(); j++)
        {
            MappingItem item = _list.get(j);
            item.endMapping();

            if (item.getType() == 1)
            {
                item.setNullValue();
            }
        }
    }

    /**
     * Needs init or setMappingDumper to have set an executer first, since _layerexecuter starts as
     * null.
     */
    public void execute(ExecuteContext context, List<OutputField> recList) throws MapperException
    {
        // layerExecuter 실행
    	/*********************/
    	/* main  실행 메소드 */
    	/*********************/
    	_layerexecuter.execute(context, recList);
    }

    /**
     * A null dumper leaves the current executer in place.
     */
    public void setMappingDumper(MapperComponent mapper, MappingDumper md)
    {
    	if (md != null)
    	{
    		_layerexecuter = new DumpLayerExecuter(mapper, md, this._list);
    	}
    }

    /**
     * Runs the layer's items. It shares the layer's list object rather than a copy, so changes to
     * that list are seen here.
     */
    abstract class LayerExecuter
    {
    	protected List<MappingItem> _list;

    	public LayerExecuter(List<MappingItem> li)
    	{
    		this._list = li;
    	}

    	public abstract void execute(ExecuteContext context, List<OutputField> recList) throws MapperException;
    }

    class DefaultLayerExecuter extends LayerExecuter
    {
    	public DefaultLayerExecuter(List<MappingItem> li)
    	{
    		super(li);
    	}

    	/**
    	 * Items are handled strictly in list order: each is cleared, then asked for its value. The
    	 * returned value is not used here, and any MapperException ends the loop.
    	 */
    	public void execute(ExecuteContext context, List<OutputField> recList) throws MapperException
        {
            boolean bAdd;
        	MappingItem item, item2;
      	  	OutputField flditem;

        	for (int i=0; i < _list.size(); i++)
            {
                item = _list.get(i);
                item.clear();
                item.getValue();

                // 새로운 object 생성하는 것이 아니라 기존의 output object 그대로 이동
                if (item.getType() == 1)
                {
                    bAdd = true; //value 값들이 들어있는 recList(record list)의 존재 유무를 확인
                    // recList keeps one entry per output name. With entries a and b and an item
                    // named b, slot 1 is replaced. An item named c is appended.
                    for (int j=0; j < recList.size(); j++)
                    {
                        item2 = recList.get(j);
                        if (item2.getName().equals(item.getName()))
                        {
                            flditem = (OutputField)item;

                            recList.set(j, flditem);
                            bAdd = false;
                            break;
                        }
                    }

                    if (bAdd) // 존재 하지 않는다면
                        recList.add((OutputField)item); // recList에 추가
                }
            }
        }
    }

    class DumpLayerExecuter extends LayerExecuter
    {
    	private MappingDumper dumper = null;
    	private MapperComponent  mapper = null;

    	public DumpLayerExecuter(MapperComponent mapper, MappingDumper d, List<MappingItem> li)
    	{
    		super(li);
    		this.mapper = mapper;
    		this.dumper = d;
    	}

    	/**
    	 * Unlike the default executer, each item's outcome, whether a value or a MapperException,
    	 * goes to the dumper and the loop continues. Every item is therefore dumped and placed
    	 * even after a failure.
    	 */
    	public void execute(ExecuteContext context, List<OutputField> recList) throws MapperException
        {
        	boolean bAdd;
        	MappingItem item, item2;
      	  	OutputField flditem;
      	  	// Keeps only the first failure. Later failures are dumped but not kept.
      	  	MapperException ex = null;

        	for (int i=0; i < _list.size(); i++)
            {
                item = _list.get(i);
                item.clear();
                try
                {
                    Value v = item.getValue();
                    dumper.dump(getName(), mapper.getRecordIndex(), item, v);
                }
                catch (MapperException e)
                {
                    if (ex == null) ex = e;
                    dumper.dump(getName(), mapper.getRecordIndex(), item, e);
                }

                if (item.getType() == 1)
                {
                    bAdd = true; //value 값들이 들어있는 recList(record list)의 존재 유무를 확인
                    for (int j=0; j < recList.size(); j++)
                    {
                        item2 = recList.get(j);
                        if (item2.getName().equals(item.getName()))
                        {
                            flditem = (OutputField)item;
                            recList.set(j, flditem);
                            bAdd = false;
                            break;
                        }
                    }

                    if (bAdd) // 존재 하지 않는다면
                        recList.add((OutputField)item); // recList에 추가
                }
            }

        	// The first failure is rethrown only when the dumper is a FileMappingDumper. With
        	// other dumpers, failures appear only in the dump.
        	if (dumper instanceof FileMappingDumper && ex != null)
            	throw ex;
        }
    }
}
