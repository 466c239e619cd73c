package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.melrera.linkvpn.R;

/**
 * The product screen's list: one row per product (name, description, price button). A tap on the
 * price starts the purchase (ClickHandler kind 3), as a tap on the row does (ItemClickListener
 * kind 2); state holds the product screen.
 */
public class ProductContext extends BaseAdapter {
    public List<ProductInfo> items;
    public LayoutInflater inflater;
    public ConnectionState state;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.product_item, parent, false);
        ProductInfo product = items.get(position);
        ((TextView) view.findViewById(R.id.textName)).setText(product.name);
        ((TextView) view.findViewById(R.id.textDesc)).setText(product.desc);
        TextView price = view.findViewById(R.id.btnBuy);
        price.setText(product.price);
        price.setOnClickListener(new ClickHandler(3, this, product));
        return view;
    }
}
